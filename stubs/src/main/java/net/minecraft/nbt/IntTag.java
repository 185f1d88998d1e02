// Stand-in for Minecraft's IntTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int v;

    private IntTag(int v) { this.v = v; }

    /**
     * Always a new tag; Minecraft hands out cached tags for small values.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }

    public Number value() { return v; }

    public byte m_7060_() { return 3; }

    public void write(DataOutput out) throws IOException { out.writeInt(v); }

    public String toString() { return v + ""; }
}
