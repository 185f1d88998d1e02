// Stand-in for Minecraft's ByteTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte v;

    private ByteTag(byte v) { this.v = v; }

    /**
     * Always a new tag; Minecraft returns a cached one for each byte value.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    public Number value() { return v; }

    public byte m_7060_() { return 1; }

    public void write(DataOutput out) throws IOException { out.writeByte(v); }

    public String toString() { return v + "b"; }
}
