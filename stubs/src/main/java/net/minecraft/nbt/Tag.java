// Stand-in for Minecraft's Tag (written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    // Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound,
    // 11 int[], 12 long[]; 99 means "any number" in CompoundTag.contains.
    byte m_7060_(); // getId

    Tag m_6426_(); // copy

    default String m_7916_() { return toString(); } // getAsString

    void write(DataOutput out) throws IOException;
}
