// Stand-in for Minecraft's LongTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long v;

    private LongTag(long v) { this.v = v; }

    /**
     * Always allocates a new tag, where Minecraft reuses cached tags for values from -128 to 1024.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }

    public Number value() { return v; }

    public byte m_7060_() { return 4; }

    public void write(DataOutput out) throws IOException { out.writeLong(v); }

    public String toString() { return v + "L"; }
}
