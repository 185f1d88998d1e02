package dev.sollevan.client;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared glass drawing helpers for the client screens: rounded surfaces,
 * edges that brighten on hover, and eased transitions between states.
 */
public final class Glass {
    /** Fill tones. */
    public static final int SCRIM = 0x8C05070C;
    public static final int PANEL = 0xD90D1118;
    public static final int CARD = 0x8C1A2130;
    public static final int CARD_HOVER = 0xB324304A;
    public static final int CARD_SELECTED = 0xCC10393F;
    /** Edge tones. */
    public static final int EDGE = 0x2EFFFFFF;
    public static final int EDGE_HOVER = 0x59FFFFFF;
    public static final int EDGE_SELECTED = 0xB367E8F9;

    /** How long a surface takes to fade between its hovered and resting looks. */
    public static final float HOVER_MILLIS = 140f;

    private Glass() {}

    /** Filled rounded rectangle; corners stairstep but read as rounded at dialog sizes. */
    public static void rounded(GuiGraphics graphics, int x, int y, int width, int height, int radius, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int arc = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (arc == 0) {
            graphics.m_280509_(x, y, x + width, y + height, color);
            return;
        }
        for (int row = 0; row < arc; row++) {
            int inset = inset(arc, row);
            graphics.m_280509_(x + inset, y + row, x + width - inset, y + row + 1, color);
            graphics.m_280509_(x + inset, y + height - row - 1, x + width - inset, y + height - row, color);
        }
        graphics.m_280509_(x, y + arc, x + width, y + height - arc, color);
    }

    /** Bordered rounded panel: 1px edge in {@code edge}, fill inset inside. */
    public static void surface(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        int radius,
        int fill,
        int edge
    ) {
        rounded(graphics, x, y, width, height, radius, edge);
        rounded(graphics, x + 1, y + 1, width - 2, height - 2, Math.max(0, radius - 1), fill);
    }

    /** A vertical dark wash over the whole screen. */
    public static void scrim(GuiGraphics graphics, int width, int height) {
        graphics.m_280024_(
            0,
            0,
            width,
            height,
            CrystalTheme.withAlpha(SCRIM, 0x70),
            CrystalTheme.withAlpha(SCRIM, 0xA8));
    }

    /** An interactive card whose fill and edge ease between resting, hovered and selected looks. */
    public static void card(
        GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        float hover,
        boolean selected
    ) {
        int fill = selected ? CARD_SELECTED : mix(CARD, CARD_HOVER, hover);
        int edge = selected ? EDGE_SELECTED : mix(EDGE, EDGE_HOVER, hover);
        surface(graphics, x, y, width, height, 5, fill, edge);
        // A one-pixel highlight line near the top reads as light on glass.
        graphics.m_280509_(x + 3, y + 1, x + width - 3, y + 2, mix(0x14FFFFFF, 0x30FFFFFF, hover));
    }

    /** Component-wise ARGB interpolation: {@code t} 0 keeps {@code a}. */
    public static int mix(int a, int b, float t) {
        float clamped = Math.max(0f, Math.min(1f, t));
        int aa = Math.round(CrystalTheme.alpha(a) + (CrystalTheme.alpha(b) - CrystalTheme.alpha(a)) * clamped);
        int rr = Math.round(CrystalTheme.red(a) + (CrystalTheme.red(b) - CrystalTheme.red(a)) * clamped);
        int gg = Math.round(CrystalTheme.green(a) + (CrystalTheme.green(b) - CrystalTheme.green(a)) * clamped);
        int bb = Math.round(CrystalTheme.blue(a) + (CrystalTheme.blue(b) - CrystalTheme.blue(a)) * clamped);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Frame-rate-independent ease toward a target value. When motion is turned
     * off in the menu preferences it snaps straight to the target.
     */
    public static float ease(float current, float target, long lastFrameMillis) {
        if (!MenuPreferences.motion()) {
            return target;
        }
        float step = Math.min(1f, (Util.m_137550_() - lastFrameMillis) / HOVER_MILLIS);
        float next = current + (target - current) * step;
        return Math.abs(next - target) < 0.005f ? target : next;
    }

    /** Quadratic ease-out for expansions: fast start, gentle settle. */
    public static float easeOut(float t) {
        float clamped = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - clamped) * (1f - clamped);
    }

    /**
     * Horizontal stair-step inset for row {@code row} of an {@code arc}-tall
     * corner: circle geometry, sampled at the row's mid-height so the rounded
     * rectangle is symmetric top and bottom.
     */
    static int inset(int arc, int row) {
        double dy = arc - row - 0.5;
        return arc - (int) Math.floor(Math.sqrt(Math.max(0.0, arc * arc - dy * dy)));
    }
}
