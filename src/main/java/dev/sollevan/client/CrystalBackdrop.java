/*
 * Paints a full-screen backdrop in four layers: a 16:9 image covering the screen, a vertical scrim
 * gradient, stepped darkening toward the edges and fourteen drifting one-by-two-pixel motes. The
 * motion preference turns on mouse parallax for the image and drift for the motes; with it off,
 * the picture is static.
 */
package dev.sollevan.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class CrystalBackdrop {
    private static final ResourceLocation ART =
            new ResourceLocation("sollevan", "textures/gui/crystal-valley.png");
    private static final int MOTES = 14;

    private CrystalBackdrop() {}

    public static void render(
            GuiGraphics g, int width, int height, int mouseX, int mouseY, long ticks, float partial) {
        boolean motion = MenuPreferences.motion();
        float aspect = 16.0F / 9.0F;
        // The image is at least 16 pixels larger than the screen on both axes and keeps 16:9, so
        // the parallax shift of up to 3 pixels sideways and 2 vertically never bares an edge. For
        // a 320×180 screen it is 348×196, placed at x = -14.
        int drawWidth = Math.max(width + 16, (int) ((height + 16) * aspect));
        int drawHeight = Math.round(drawWidth / aspect);
        int x = (width - drawWidth) / 2
                + (motion ? Math.round(((float) mouseX / Math.max(1, width) - 0.5F) * 6.0F) : 0);
        int y = (height - drawHeight) / 2
                + (motion ? Math.round(((float) mouseY / Math.max(1, height) - 0.5F) * 4.0F) : 0);
        g.m_280163_(ART, x, y, 0.0F, 0.0F, drawWidth, drawHeight, drawWidth, drawHeight);

        g.m_280024_(0, 0, width, height, CrystalTheme.SCRIM_TOP, CrystalTheme.SCRIM_BOTTOM);
        int edge = Math.max(24, Math.min(width, height) / 6);
        // Eight overlapping translucent layers, each narrower by edge/8 with alpha rising from 10
        // to 45, darken the edges in steps. The top and bottom bands are half as deep as the side
        // bands.
        for (int step = 0; step < 8; step++) {
            int alpha = 10 + step * 5;
            int band = edge - (step * edge / 8);
            int colour = CrystalTheme.withAlpha(CrystalTheme.SCRIM_BOTTOM, alpha);
            g.m_280509_(0, 0, band, height, colour);
            g.m_280509_(width - band, 0, width, height, colour);
            g.m_280509_(0, 0, width, band / 2, colour);
            g.m_280509_(0, height - band / 2, width, height, colour);
        }

        float time = motion ? ticks + partial : 0.0F;
        for (int i = 0; i < MOTES; i++) {
            int px = Math.floorMod((i * 79 + 43), Math.max(1, width));
            // Motes rise at 0.03, 0.04 or 0.05 pixels per tick depending on i % 3, and floorMod
            // wraps them back to the bottom once they pass the top.
            int py = Math.floorMod((int) (i * 47 + 19 - time * (0.03F + (i % 3) * 0.01F)), Math.max(1, height));
            int colour = CrystalTheme.withAlpha(
                    i % 3 == 0 ? CrystalTheme.ACCENT : 0xFF9D79E8, 68);
            g.m_280509_(px, py, px + 1, py + 2, colour);
        }
    }
}
