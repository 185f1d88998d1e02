// Stand-in for Minecraft's SafetyScreen (written for this project).
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SafetyScreen extends Screen {
    private final Screen parent;

    /**
     * No proceed button, so it never opens the server list as Minecraft's does.
     */
    public SafetyScreen(Screen parent) {
        super(Component.m_237113_("Multiplayer warning"));
        this.parent = parent;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
