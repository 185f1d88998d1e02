// Stand-in for Minecraft's ByteArrayTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }

    public byte m_7060_() { return 7; }

    public Tag m_6426_() { return new ByteArrayTag(data.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte x : data) out.writeByte(x);
    }

    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    public int hashCode() { return Arrays.hashCode(data); }

    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        // Elements get a lowercase b, while Minecraft's SNBT uses an uppercase B here, as in
        // [B;1B,2B].
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return b.append(']').toString();
    }
}
