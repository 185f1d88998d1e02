// Stand-in for Forge's ModListScreen (written for this project).
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unlike Forge's screen, it lists no mods.
 */
public class ModListScreen extends Screen {
    private final Screen parent;

    public ModListScreen(Screen parent) {
        super(Component.m_237113_("Mods"));
        this.parent = parent;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
