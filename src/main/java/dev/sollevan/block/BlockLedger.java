/*
 * Keeps, per dimension id string, a set of block positions packed into longs, saved as SavedData
 * under the name sollevan_blocks and fetched through get. The ServerLevel overloads of mark and
 * unmark act only where shouldTrack reports a round location, while isMarked answers for any
 * position. retainOwnedRegion prunes all but one dimension and region. m_77762_ is called only
 * when a set actually changed.
 */
package dev.sollevan.block;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.RegionAllocation;
import dev.sollevan.round.RoundManager;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlockLedger extends SavedData {
    /**
     * Keyed by the level's dimension id string; each value holds positions packed with
     * BlockPos.m_121878_.
     */
    private final Map<String, LongOpenHashSet> excluded = new HashMap<>();

    public static BlockLedger get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
            .m_164861_(BlockLedger::load, BlockLedger::new, "sollevan_blocks");
    }

    public static BlockLedger load(CompoundTag tag) {
        BlockLedger result = new BlockLedger();
        for (String dimension : tag.m_128431_()) {
            result.excluded.put(dimension, new LongOpenHashSet(tag.m_128467_(dimension)));
        }
        return result;
    }

    public boolean mark(ServerLevel level, BlockPos pos) {
        if (!shouldTrack(level, pos)) return false;
        // Returns false and records nothing while no round manager exists or the position is not a
        // round location.
        return mark(level.m_46472_().m_135782_().toString(), pos.m_121878_());
    }

    public static boolean shouldTrack(ServerLevel level, BlockPos pos) {
        RoundManager rounds = SolleVanMod.rounds();
        return rounds != null && rounds.isRoundLocation(level, pos);
    }


    /**
     * Removes every set for other dimensions and, in the named one, every position whose
     * coordinates fall outside region, returning how many were removed; for example, 3 positions
     * under another key plus 2 of 5 outside region gives 5.
     */
    public int retainOwnedRegion(String dimension, RegionAllocation.Region region) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(region, "region");
        if (dimension.isBlank() || region.radius() < 1) {
            throw new IllegalArgumentException("Invalid owned region");
        }

        int removed = 0;
        // Explicit iterators let entries and positions be removed while they are being walked.
        Iterator<Map.Entry<String, LongOpenHashSet>> dimensions =
            this.excluded.entrySet().iterator();
        while (dimensions.hasNext()) {
            Map.Entry<String, LongOpenHashSet> entry = dimensions.next();
            if (!entry.getKey().equals(dimension)) {
                removed += entry.getValue().size();
                dimensions.remove();
                continue;
            }

            LongIterator positions = entry.getValue().iterator();
            while (positions.hasNext()) {
                BlockPos pos = BlockPos.m_122022_(positions.nextLong());
                if (!region.contains(pos.m_123341_(), pos.m_123343_())) {
                    positions.remove();
                    removed++;
                }
            }
            // The owned dimension's key is removed too once none of its positions survive.
            if (entry.getValue().isEmpty()) dimensions.remove();
        }

        if (removed > 0) m_77762_();
        return removed;
    }

    public boolean unmark(ServerLevel level, BlockPos pos) {
        if (!shouldTrack(level, pos)) return false;

        LongOpenHashSet positions = excluded.get(level.m_46472_().m_135782_().toString());
        // A dimension never marked has no set, which counts as nothing removed.
        boolean removed = positions != null && positions.remove(pos.m_121878_());
        if (removed) m_77762_();
        return removed;
    }

    public boolean isMarked(ServerLevel level, BlockPos pos) {
        LongOpenHashSet positions = excluded.get(level.m_46472_().m_135782_().toString());
        return positions != null && positions.contains(pos.m_121878_());
    }

    /**
     * Skips the shouldTrack check; computeIfAbsent creates the dimension's set on first use, and a
     * duplicate position returns false.
     */
    public boolean mark(String dimension, long position) {
        boolean added = excluded.computeIfAbsent(dimension, ignored -> new LongOpenHashSet())
            .add(position);
        if (added) m_77762_();
        return added;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        excluded.forEach((dimension, positions) ->
            tag.m_128388_(dimension, positions.toLongArray()));
        return tag;
    }
}
