// Stand-in for Minecraft's Level (written for this project).
package net.minecraft.world.level;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld")); // OVERWORLD
    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    private final WorldBorder border = new WorldBorder();
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime, dayTime;
    private float rain, thunder;

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public MinecraftServer m_7654_() { return null; } // getServer
    public RandomSource m_213780_() { return f_46441_; } // getRandom
    public WorldBorder m_6857_() { return border; } // getWorldBorder
    /**
     * These heights are the same for every dimension, unlike vanilla, which reads them from the
     * dimension type, so the Nether's 0 to 256 range does not hold here.
     */
    public int m_141937_() { return -64; } // getMinBuildHeight
    public int m_151558_() { return 320; } // getMaxBuildHeight
    public int m_5736_() { return 63; } // getSeaLevel
    public long m_46467_() { return gameTime; } // getGameTime
    public long m_46468_() { return dayTime; } // getDayTime

    // Chunks hold the blocks; a chunk is created from the flat generator on first access.
    public LevelChunk m_6325_(int x, int z) { // getChunk
        return chunks.computeIfAbsent(ChunkPos.m_45589_(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    protected Iterable<LevelChunk> chunks() { return chunks.values(); }

    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // getChunkAt

    public BlockState m_8055_(BlockPos pos) { return m_46745_(pos).m_8055_(pos); } // getBlockState
    public FluidState m_6425_(BlockPos pos) { return FluidState.of(m_8055_(pos)); } // getFluidState
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); } // isEmptyBlock
    public BlockEntity m_7702_(BlockPos pos) { return m_46745_(pos).m_7702_(pos); } // getBlockEntity

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        // The flags are ignored: no neighbour updates or client updates follow, whatever bits are
        // set, unlike vanilla.
        return m_46745_(pos).setBlockState(pos, state);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate

    public boolean m_46961_(BlockPos pos, boolean drop) { // destroyBlock (no drops in the stand-in)
        // This always leaves air, where vanilla leaves the block's fluid, so a waterlogged block
        // becomes water there.
        return !m_8055_(pos).m_60795_() && m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1; } // getHeight
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { // getHeightmapPos
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public float m_46722_(float partial) { return rain; } // getRainLevel
    public void m_46734_(float level) { rain = Math.max(0, Math.min(1, level)); } // setRainLevel
    /**
     * The partial tick is ignored; vanilla interpolates between the previous and current levels.
     */
    public float m_46661_(float partial) { return thunder * rain; } // getThunderLevel
    public void m_46707_(float level) { thunder = Math.max(0, Math.min(1, level)); } // setThunderLevel
    public void m_46465_() { } // updateSkyBrightness: nothing is rendered

    // Entities. Players live in the player list and count as in this level while their level is this one.
    public abstract List<? extends Player> m_6907_(); // players

    public boolean m_7967_(Entity entity) { // addFreshEntity
        if (entities.contains(entity) || MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public List<Entity> m_8583_() { // getAllEntities
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities) if (!entity.m_213877_() && entity.m_9236_() == this) all.add(entity);
        for (Player player : m_6907_()) if (!all.contains(player)) all.add(player);
        return all;
    }

    public Entity m_8791_(UUID id) { // getEntity
        for (Entity entity : m_8583_()) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { // getEntities
        List<T> found = new ArrayList<>();
        for (Entity entity : m_8583_()) {
            T cast = test.m_141992_(entity);
            if (cast != null && intersects(entity.m_20191_(), box) && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        return m_142425_(EntityTypeTest.m_156916_(type), box, filter);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); } // getEntitiesOfClass

    public List<Entity> m_45933_(Entity except, AABB box) { return m_6443_(Entity.class, box, e -> e != except); } // getEntities

    /**
     * Any non-air block counts as a collision, even grass, because no collision shapes are used.
     * The world border is not checked either, unlike vanilla.
     */
    public boolean m_45756_(Entity entity, AABB box) { // noCollision: blocks only, every block in the box must be air
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return false;
        return true;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    /**
     * Unlike vanilla's exact walk through block shapes, this samples points 0.05 apart and tests
     * whole cells. A 10-block ray takes 201 samples, the hit location is the sample point inside
     * the block rather than on its face, and corners cut by less than a step can be missed.
     */
    public BlockHitResult m_45547_(ClipContext context) { // clip: steps along the ray to the first non-air block
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.05));
        BlockPos previous = BlockPos.m_274446_(from);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 at = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
            BlockPos pos = BlockPos.m_274446_(at);
            if (context.hits(m_8055_(pos))) return new BlockHitResult(at, face(previous, pos), pos, i == 0);
            previous = pos;
        }
        BlockPos end = BlockPos.m_274446_(to);
        return BlockHitResult.m_82426_(to, face(BlockPos.m_274446_(from), end), end);
    }

    private static Direction face(BlockPos from, BlockPos hit) {
        if (hit.m_123341_() != from.m_123341_()) return hit.m_123341_() > from.m_123341_() ? Direction.WEST : Direction.EAST;
        if (hit.m_123343_() != from.m_123343_()) return hit.m_123343_() > from.m_123343_() ? Direction.NORTH : Direction.SOUTH;
        return hit.m_123342_() > from.m_123342_() ? Direction.DOWN : Direction.UP;
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { // explode
        return new Explosion(this, source, x, y, z, radius, interaction);
    }

    public void m_7605_(Entity entity, byte event) { } // broadcastEntityEvent: client-side effect only
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { } // playSound
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { } // playSound
}
