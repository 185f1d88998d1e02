// Stand-in for Minecraft's Mth (written for this project).
package net.minecraft.util;

public final class Mth {
    private Mth() { }

    public static int m_14169_(float hue, float saturation, float value) { // hsvToRgb, each in 0..1
        // Hue is wrapped into 0..1 here, so -0.25 acts as 0.75; the game throws for a negative
        // hue.
        float h = (hue - (float) Math.floor(hue)) * 6F;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1F - saturation), q = value * (1F - f * saturation), t = value * (1F - (1F - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float c) { return Math.max(0, Math.min(255, (int) (c * 255F))); }
}
