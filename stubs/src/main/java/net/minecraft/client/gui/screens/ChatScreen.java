// Stand-in for Minecraft's ChatScreen (written for this project).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial) {
        super(Component.m_237113_("Chat screen"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        // Only the input box is built; Minecraft's chat screen also sets up command suggestions.
        input = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237113_("Chat"));
        input.m_94199_(256);
        input.m_94144_(initial);
        m_142416_(input);
        m_264313_(input);
    }

    @Override public boolean m_7043_() { return false; }
}
