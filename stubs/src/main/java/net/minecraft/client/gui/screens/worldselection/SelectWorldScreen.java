// Stand-in for Minecraft's SelectWorldScreen (written for this project).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen parent;

    /**
     * Lists no worlds, unlike Minecraft's world selection screen.
     */
    public SelectWorldScreen(Screen parent) {
        super(Component.m_237113_("Select World"));
        this.parent = parent;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
