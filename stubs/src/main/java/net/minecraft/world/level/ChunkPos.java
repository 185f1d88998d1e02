// Stand-in for Minecraft's ChunkPos (written for this project).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_, f_45579_; // x, z

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; } // asLong

    public long m_45588_() { return m_45589_(f_45578_, f_45579_); } // toLong

    public int m_45604_() { return f_45578_ << 4; } // getMinBlockX

    public int m_45605_() { return f_45579_ << 4; } // getMinBlockZ

    public int m_45608_() { return (f_45578_ << 4) + 15; } // getMaxBlockX

    public int m_45609_() { return (f_45579_ << 4) + 15; } // getMaxBlockZ

    public BlockPos m_151394_(int y) { return new BlockPos(m_45604_() + 8, y, m_45605_() + 8); } // getMiddleBlockPosition

    public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    /**
     * Vanilla hashes x and z with its own mixing formula; this stub hashes the packed long, so
     * values differ.
     */
    public int hashCode() { return Long.hashCode(m_45588_()); }

    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
