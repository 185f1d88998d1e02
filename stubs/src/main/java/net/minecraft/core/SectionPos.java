// Stand-in for Minecraft's SectionPos (written for this project).
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static int m_123171_(int block) { return block >> 4; } // blockToSectionCoord
}
