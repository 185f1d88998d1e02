// Stand-in for Minecraft's FloatTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float v;

    private FloatTag(float v) { this.v = v; }

    /**
     * Always a new tag; Minecraft reuses one shared tag for 0.0F.
     */
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    public Number value() { return v; }

    public byte m_7060_() { return 5; }

    public void write(DataOutput out) throws IOException { out.writeFloat(v); }

    public String toString() { return v + "f"; }
}
