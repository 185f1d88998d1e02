// Stand-in for Minecraft's LongArrayTag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsArray() { return data; }

    public byte m_7060_() { return 12; }

    public Tag m_6426_() { return new LongArrayTag(data.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long x : data) out.writeLong(x);
    }

    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }

    public int hashCode() { return Arrays.hashCode(data); }

    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append(']').toString();
    }
}
