// Stand-in for Minecraft's WorldBorder (written for this project).
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ;
    private double size = 5.9999968E7, lerpFrom, lerpTo;
    private long lerpTotal, lerpLeft;

    public double m_6347_() { return centerX; } // getCenterX
    public double m_6345_() { return centerZ; } // getCenterZ
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; } // setCenter

    public double m_61959_() { // getSize
        return lerpLeft > 0 ? lerpFrom + (lerpTo - lerpFrom) * (1.0 - (double) lerpLeft / lerpTotal) : size;
    }

    public void m_61917_(double newSize) { size = newSize; lerpLeft = 0; } // setSize

    public void m_61919_(double from, double to, long millis) { // lerpSizeBetween
        if (millis <= 0) { m_61917_(to); return; }
        lerpFrom = from; lerpTo = to; lerpTotal = millis; lerpLeft = millis; size = to;
    }

    // One game tick is 50 ms of a running lerp.
    public void tick() {
        if (lerpLeft > 0) lerpLeft = Math.max(0, lerpLeft - 50);
    }
}
