/*
 * Tops up a tagged animal population around the players and removes it again on request, with the
 * UUID list as the only state shared by tick, clear and aliveCount. tick prunes that list first,
 * so gone entities free their slots. It then asks PassiveMobPlan how many mobs to add and calls
 * spawnNear once for each. A successful spawnNear appends the new mob's UUID, and clear discards
 * what is still tagged before emptying the list.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps a modest, round-owned passive-animal population alive near the
 * players. Mobs are spawned inside the round region and carry a tag so they
 * can be told apart and cleared afterwards.
 */
public final class PassiveMobSpawner
{
    public static final String TAG = "sollevan_round_animal";
    /**
     * Each requested mob gets at most this many random positions, and if every one is rejected
     * that slot stays empty until a later tick.
     */
    private static final int SEARCH_ATTEMPTS = 6;

    /**
     * Holds UUIDs rather than entity references, so each check looks the entity up in the level
     * again.
     */
    private final List<UUID> spawned = new ArrayList<>();

    public int tick(ServerLevel world, RegionAllocation.Region region, List<ServerPlayer> players)
    {
        if (world == null || region == null || players.isEmpty()) return 0;
        prune(world);
        // Uses the pruned size, so the plan only counts tracked entities that the lookup still
        // finds.
        int wanted = PassiveMobPlan.spawnCount(players.size(), spawned.size());
        int created = 0;
        for (int i = 0; i < wanted; i++)
        {
            // A new host is drawn for each spawn, so with several players the new mobs are spread
            // among them.
            var host = players.get(world.m_213780_().m_188503_(players.size()));
            if (spawnNear(world, region, host)) created++;
        }
        // Can be below wanted when search attempts run out.
        return created;
    }

    private boolean spawnNear(ServerLevel world, RegionAllocation.Region region, ServerPlayer host)
    {
        var random = world.m_213780_();
        for (int attempt = 0; attempt < SEARCH_ATTEMPTS; attempt++)
        {
            var offset = PassiveMobPlan.offset(random.m_188500_(), random.m_188500_());
            int x = host.m_20183_().m_123341_() + offset[0];
            int z = host.m_20183_().m_123343_() + offset[1];
            // The shift by 4 floors to chunk coordinates, so x = -1 gives chunk -1, not 0, and
            // columns whose chunk lookup returns null are skipped.
            if (!region.contains(x, z)
                    || world.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
            var ground = world.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            if (!world.m_8055_(ground).m_60795_() || !world.m_8055_(ground.m_7494_()).m_60795_()
                    || !world.m_6425_(ground.m_7495_()).m_76178_()) continue;

            var type = ForgeRegistries.ENTITY_TYPES.getValue(
                    new ResourceLocation(PassiveMobPlan.species(random.m_188500_())));
            // An id from PassiveMobPlan.species with no registry entry only uses up this attempt.
            if (type == null) continue;
            var entity = type.m_262496_(world, ground, MobSpawnType.EVENT);
            if (entity instanceof Mob mob)
            {
                mob.m_20049_(TAG);
                spawned.add(mob.m_20148_());
                return true;
            }
            // Entities that are not Mob are discarded at once, so this call never leaves an
            // untagged, untracked entity behind.
            if (entity != null) entity.m_146870_();
        }
        return false;
    }

    private void prune(ServerLevel world)
    {
        spawned.removeIf(id ->
        {
            var entity = world.m_8791_(id);
            return entity == null || !entity.m_6084_();
        });
    }

    /**
     * Works on a copy and discards only entities that still carry TAG. The list is emptied even
     * when world is null.
     */
    public int clear(ServerLevel world)
    {
        int removed = 0;
        if (world != null) for (var id : List.copyOf(spawned))
        {
            var entity = world.m_8791_(id);
            if (entity != null && entity.m_19880_().contains(TAG))
            {
                entity.m_146870_();
                removed++;
            }
        }
        spawned.clear();
        return removed;
    }

    public int aliveCount()
    {
        // Counted as of the last prune, so entities that left the world since then are still
        // included.
        return spawned.size();
    }
}
