/*
 * Turns a use-item click into opening PartyActivitiesScreen when the player is in the m_5833_
 * state with no screen open. This only happens if some inventory slot holds a spectator navigator
 * item.
 */
package dev.sollevan.client;

import dev.sollevan.presentation.SpectatorNavigator;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan", value = Dist.CLIENT)
public final class SpectatorNavigatorInput {
    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.isUseItem() || minecraft.f_91074_ == null || !minecraft.f_91074_.m_5833_()
                || minecraft.f_91080_ != null) return;
        boolean owns = false;
        // Scans every slot without stopping early; owns becomes true once any slot matches.
        for (int slot = 0; slot < minecraft.f_91074_.m_150109_().m_6643_(); slot++) {
            owns |= SpectatorNavigator.isNavigator(minecraft.f_91074_.m_150109_().m_8020_(slot));
        }
        if (!owns) return;
        // Consume the use click and open the watch tab instead.
        event.setCanceled(true);
        // The hand swing is turned off as well, so the cancelled click shows no swing.
        event.setSwingHand(false);
        PartyActivitiesScreen.open(null, true);
    }
}
