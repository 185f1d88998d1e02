/*
 * Draws a button as a rounded glass card whose colours, side accent bar and one-pixel label lift
 * fade in with a glow value. The glow eases toward 1 while both m_198029_ and f_93623_ hold, and
 * toward 0 otherwise. The primary flag picks a stronger fixed fill and an accent bar that is
 * always shown. With f_93623_ false, every colour falls back to faded tones.
 */
package dev.sollevan.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class CrystalButton extends Button {
    private final boolean primary;
    private float glow;
    /**
     * Time of the previous draw, passed to Glass.ease so the easing follows elapsed time; it
     * starts at construction.
     */
    private long lastFrame = Util.m_137550_();

    public CrystalButton(int x, int y, int width, int height, String label, boolean primary, OnPress action) {
        super(x, y, width, height, Component.m_237113_(label), action, f_252438_);
        this.primary = primary;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean focus = m_198029_() && f_93623_;
        glow = Glass.ease(glow, focus ? 1.0F : 0.0F, lastFrame);
        // Updated only after easing, so the next frame measures its time from this one.
        lastFrame = Util.m_137550_();

        // Three cases: f_93623_ false gives a faded card, primary blends two fixed ARGB values,
        // and all others blend card to hover, each weighted by glow.
        int fill = !f_93623_
                ? CrystalTheme.withAlpha(Glass.CARD, 85)
                : primary ? Glass.mix(0xCC0F4652, 0xE6146070, glow)
                : Glass.mix(Glass.CARD, Glass.CARD_HOVER, glow);
        int edge = !f_93623_
                ? CrystalTheme.withAlpha(Glass.EDGE, 24)
                : primary ? Glass.mix(CrystalTheme.withAlpha(CrystalTheme.ACCENT, 136), CrystalTheme.ACCENT, glow)
                : Glass.mix(Glass.EDGE, Glass.EDGE_HOVER, glow);
        Glass.surface(g, m_252754_(), m_252907_(), f_93618_, f_93619_, 5, fill, edge);

        // The non-primary bar alpha scales with glow, e.g. glow 0.5 gives (int)76.5 = 76. Below a
        // glow of 0.01 the bar is skipped.
        int rule = primary ? CrystalTheme.ACCENT
                : CrystalTheme.withAlpha(CrystalTheme.ACCENT, (int) (153.0F * glow));
        if (primary || glow > 0.01F) {
            g.m_280509_(m_252754_() + 1, m_252907_() + 4, m_252754_() + 3, m_252907_() + f_93619_ - 4, rule);
        }
        Font font = Minecraft.m_91087_().f_91062_;
        // Rounds to 1 once glow reaches 0.5, raising the label one pixel. With height 22 the base
        // offset is (22-8)/2 = 7.
        int lift = Math.round(glow);
        g.m_280653_(font, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2 - lift,
                CrystalTheme.rgb(f_93623_ ? CrystalTheme.TEXT : CrystalTheme.TEXT_DISABLED));
    }
}
