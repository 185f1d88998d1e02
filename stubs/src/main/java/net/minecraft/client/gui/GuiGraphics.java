// Stand-in for Minecraft's GuiGraphics (written for this project). Drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; } // pose

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {} // fill

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {} // fillGradient

    // blit(texture, x, y, u, v, width, height, textureWidth, textureHeight)
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}

    public void m_280588_(int x1, int y1, int x2, int y2) {} // enableScissor

    public void m_280618_() {} // disableScissor

    // drawString(font, text, x, y, color, shadow): returns the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }

    /**
     * Ignores shadow; the game's drawString returns one more x when a shadow is drawn.
     */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text.getString()); }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text.text()); }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {} // drawCenteredString

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {} // drawCenteredString

    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {} // drawWordWrap
}
