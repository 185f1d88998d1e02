// Stand-in for Minecraft's PauseScreen (written for this project).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237113_(showPauseMenu ? "Game Menu" : "Paused"));
    }
}
