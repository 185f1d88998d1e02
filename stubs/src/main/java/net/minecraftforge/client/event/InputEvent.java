// Stand-in for Forge's InputEvent (written for this project).
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    // Posted when the use, attack or pick-block key fires; cancelling stops the interaction.
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping, InteractionHand hand) {
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        /**
         * Forge's isAttack and isPickBlock are absent here, so only the use key can be told apart.
         */
        public boolean isUseItem() { return keyMapping == Minecraft.m_91087_().f_91066_.f_92095_; }

        public InteractionHand getHand() { return hand; }

        public void setSwingHand(boolean value) { swingHand = value; }

        public boolean shouldSwingHand() { return swingHand; }
    }
}
