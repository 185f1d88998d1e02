// Stand-in for Minecraft's OptionsScreen (written for this project).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen parent;
    private final Options options;

    public OptionsScreen(Screen parent, Options options) {
        super(Component.m_237113_("Options"));
        this.parent = parent;
        // The options are only stored; no option buttons are built, unlike Minecraft's screen.
        this.options = options;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
