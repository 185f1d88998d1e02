// Stand-in for Minecraft's ShortTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short v;

    private ShortTag(short v) { this.v = v; }

    /**
     * Always allocates a new tag, where Minecraft reuses cached tags for values from -128 to 1024.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    public Number value() { return v; }

    public byte m_7060_() { return 2; }

    public void write(DataOutput out) throws IOException { out.writeShort(v); }

    public String toString() { return v + "s"; }
}
