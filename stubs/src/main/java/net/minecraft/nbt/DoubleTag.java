// Stand-in for Minecraft's DoubleTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double v;

    private DoubleTag(double v) { this.v = v; }

    /**
     * Always a new tag; Minecraft reuses one shared tag for 0.0.
     */
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    public Number value() { return v; }

    public byte m_7060_() { return 6; }

    public void write(DataOutput out) throws IOException { out.writeDouble(v); }

    public String toString() { return v + "d"; }
}
