// Stand-in for Minecraft's ChunkLevel (written for this project): ticket levels, lower is stronger.
package net.minecraft.server.level;

public final class ChunkLevel {
    public static final int f_286967_ = 33; // FULL level: chunks at or below it are loaded

    private ChunkLevel() {}

    public static int m_287154_(FullChunkStatus status) { // byStatus
        return switch (status) {
            case INACCESSIBLE -> f_286967_ + 1;
            case FULL -> f_286967_;
            case BLOCK_TICKING -> f_286967_ - 1;
            case ENTITY_TICKING -> f_286967_ - 2;
        };
    }
}
