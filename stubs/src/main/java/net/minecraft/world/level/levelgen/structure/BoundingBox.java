// Stand-in for Minecraft's BoundingBox (written for this project).
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Vanilla logs inverted bounds as an error; this stub swaps silently.
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
    }

    public int m_162395_() { return minX; } // minX
    public int m_162396_() { return minY; } // minY
    public int m_162398_() { return minZ; } // minZ
    public int m_162399_() { return maxX; } // maxX
    public int m_162400_() { return maxY; } // maxY
    public int m_162401_() { return maxZ; } // maxZ
}
