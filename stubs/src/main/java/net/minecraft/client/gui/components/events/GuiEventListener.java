// Stand-in for Minecraft's GuiEventListener (written for this project).
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; } // mouseClicked

    default boolean m_7933_(int key, int scanCode, int modifiers) { return false; } // keyPressed

    default boolean m_5953_(double mouseX, double mouseY) { return false; } // isMouseOver

    void m_93692_(boolean focused); // setFocused

    boolean m_93696_(); // isFocused
}
