/*
 * Holds the ARGB colour constants shared by the crystal screens, plus helpers that read channels,
 * replace alpha, composite one colour over another, and compute sRGB relative luminance and
 * contrast ratio. contrast first flattens translucent colours onto opaque black, so its results
 * depend only on the RGB channels and alpha.
 */
package dev.sollevan.client;

/** Colour palette shared by the Crystal Chaos screens. */
public final class CrystalTheme {
    public static final int PANEL = 0xF2131821;
    public static final int PANEL_RAISED = 0xF21B222E;
    public static final int PANEL_SUNKEN = 0xF20E121A;
    public static final int DIVIDER = 0xFF2A3341;
    public static final int SCRIM_TOP = 0xC00A0E15;
    public static final int SCRIM_BOTTOM = 0xE6070A10;

    public static final int TEXT = 0xFFE8EDF4;
    public static final int TEXT_MUTED = 0xFFA9B6C6;
    public static final int TEXT_HEADING = 0xFFFFFFFF;
    public static final int TEXT_DISABLED = 0xFF6B7788;

    public static final int ACCENT = 0xFF67E8F9;
    public static final int ACCENT_DEEP = 0xFF0E4A5A;
    public static final int SUCCESS = 0xFF7BE495;
    public static final int WARNING = 0xFFF5C77E;
    public static final int DANGER = 0xFFF98A8A;

    public static final int BUTTON = 0xF21C2533;
    public static final int BUTTON_PRIMARY = 0xF2115364;
    public static final int BUTTON_DISABLED = 0xB0161B24;
    public static final int BUTTON_BORDER = 0xFF37455A;
    public static final int BUTTON_BORDER_FOCUS = ACCENT;
    public static final int HOVER_WASH = 0x2267E8F9;

    private CrystalTheme() {}

    /**
     * The unsigned shift plus mask keeps alpha in 0..255 even though opaque colours are negative
     * ints.
     */
    public static int alpha(int argb) { return (argb >>> 24) & 255; }
    public static int red(int argb) { return (argb >> 16) & 255; }
    public static int green(int argb) { return (argb >> 8) & 255; }
    public static int blue(int argb) { return argb & 255; }

    public static int withAlpha(int argb, int alpha) {
        // Alpha is clamped first: 300 becomes 255 and -5 becomes 0.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }

    public static int rgb(int argb) { return argb & 0x00FFFFFF; }

    /**
     * Blends using only the foreground's alpha and ignores the background's, always returning an
     * opaque colour. Half-white 0x80FFFFFF over black gives red = round(255 × 128/255) = 128.
     */
    public static int over(int foreground, int background) {
        double a = alpha(foreground) / 255.0D;
        int r = (int) Math.round(red(foreground) * a + red(background) * (1.0D - a));
        int g = (int) Math.round(green(foreground) * a + green(background) * (1.0D - a));
        int b = (int) Math.round(blue(foreground) * a + blue(background) * (1.0D - a));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static double luminance(int argb) {
        return 0.2126 * channel(red(argb)) + 0.7152 * channel(green(argb)) + 0.0722 * channel(blue(argb));
    }

    private static double channel(int value) {
        double v = value / 255.0D;
        // Converts an 8-bit sRGB channel to linear light, using the linear segment below 0.03928
        // and the 2.4 power curve above it.
        return v <= 0.03928D ? v / 12.92D : Math.pow((v + 0.055D) / 1.055D, 2.4D);
    }

    public static double contrast(int foreground, int background) {
        // Translucent colours are composited over opaque black before their luminance is measured.
        int fg = alpha(foreground) == 255 ? foreground : over(foreground, 0xFF000000);
        int bg = alpha(background) == 255 ? background : over(background, 0xFF000000);
        double a = luminance(fg), b = luminance(bg);
        // The ratio runs from 1 for equal luminances to 21 for white on black: (1 + 0.05) / (0 +
        // 0.05).
        return (Math.max(a, b) + 0.05D) / (Math.min(a, b) + 0.05D);
    }
}
