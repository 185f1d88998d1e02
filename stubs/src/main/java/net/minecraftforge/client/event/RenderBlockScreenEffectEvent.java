// Stand-in for Forge's RenderBlockScreenEffectEvent (written for this project); no render loop posts it here.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Not cancelable here, unlike Forge's.
 */
public class RenderBlockScreenEffectEvent extends Event {
    private final PoseStack poseStack;
    private final OverlayType overlayType;

    public RenderBlockScreenEffectEvent(PoseStack poseStack, OverlayType overlayType) {
        this.poseStack = poseStack;
        this.overlayType = overlayType;
    }

    public PoseStack getPoseStack() { return poseStack; }

    public OverlayType getOverlayType() { return overlayType; }

    public enum OverlayType { FIRE, BLOCK, WATER }
}
