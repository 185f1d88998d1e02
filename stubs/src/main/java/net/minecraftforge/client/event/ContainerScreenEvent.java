// Stand-in for Forge's ContainerScreenEvent (written for this project).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.eventbus.api.Event;

public abstract class ContainerScreenEvent extends Event {
    private final AbstractContainerScreen<?> containerScreen;

    protected ContainerScreenEvent(AbstractContainerScreen<?> containerScreen) {
        this.containerScreen = containerScreen;
    }

    public AbstractContainerScreen<?> getContainerScreen() { return containerScreen; }

    public abstract static class Render extends ContainerScreenEvent {
        private final GuiGraphics guiGraphics;

        /**
         * Unlike Forge's render event, no mouse coordinates are carried, so getMouseX and
         * getMouseY are absent.
         */
        protected Render(AbstractContainerScreen<?> containerScreen, GuiGraphics guiGraphics) {
            super(containerScreen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        // Posted after the container's slots and items are drawn, in the container's own coordinates.
        public static class Foreground extends Render {
            public Foreground(AbstractContainerScreen<?> containerScreen, GuiGraphics guiGraphics) {
                super(containerScreen, guiGraphics);
            }
        }
    }
}
