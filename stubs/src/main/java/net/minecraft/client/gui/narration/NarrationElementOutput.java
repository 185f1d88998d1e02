// Stand-in for Minecraft's NarrationElementOutput (written for this project).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component text); // add
}
