// Stand-in for Minecraft's TitleScreen (written for this project).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Title screen"));
    }

    @Override public boolean m_7043_() { return false; }
}
