// Stand-in for Minecraft's LevelChunk (written for this project): flat generated terrain plus the blocks set since.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Vanilla stores blocks in sections. This stub keeps only the blocks set after generation, in a
 * map keyed by packed position, and reads every other block from the flat generator.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Long2ObjectMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private int highestSet = Integer.MIN_VALUE;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state != null ? state : ChunkGenerator.generated(level, pos.m_123342_());
    }

    /** The blocks set since generation (read-only), for the level's save file. */
    public Long2ObjectMap<BlockState> setBlocks() { return it.unimi.dsi.fastutil.longs.Long2ObjectMaps.unmodifiable(blocks); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    public boolean setBlockState(BlockPos pos, BlockState state) {
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long key = pos.m_121878_();
        blocks.put(key, state);
        highestSet = Math.max(highestSet, pos.m_123342_());
        if (old.m_60734_() != state.m_60734_()) {
            BlockEntity removed = blockEntities.remove(key);
            if (removed != null) removed.m_7651_();
            BlockEntity created = newBlockEntity(pos.m_7949_(), state);
            if (created != null) {
                created.m_142339_(level);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    /**
     * Vanilla asks any EntityBlock for its block entity. Here only barrels and chests get one, so
     * campfires, furnaces, spawners and other entity blocks have none.
     */
    private static BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        if (state.m_60734_() instanceof BarrelBlock) return new BarrelBlockEntity(pos, state);
        if (state.m_60734_() instanceof ChestBlock) return new ChestBlockEntity(pos, state);
        return null;
    }

    @Override
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int top = Math.max(highestSet, ChunkGenerator.SURFACE);
        for (int y = Math.min(top, level.m_151558_() - 1); y >= level.m_141937_(); y--) {
            if (type.m_64299_(m_8055_(new BlockPos(pos.m_45604_() + x, y, pos.m_45605_() + z)))) return y;
        }
        return level.m_141937_() - 1;
    }
}
