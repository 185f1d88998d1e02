// Stand-in for Minecraft's JoinMultiplayerScreen (written for this project).
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    /**
     * Lists no servers, unlike Minecraft's multiplayer screen.
     */
    public JoinMultiplayerScreen(Screen parent) {
        super(Component.m_237113_("Play Multiplayer"));
        this.parent = parent;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
