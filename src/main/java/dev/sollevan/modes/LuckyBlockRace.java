package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The lane layout for the Lucky Block Race.
 *
 * <p>Each racer gets a one-block-wide lane running along +Z with {@link #LANE_SPACING}
 * blocks between lanes on the X axis. A round is a fixed {@code length} of blocks: the
 * first racer to break all of them reaches the finish.</p>
 *
 * <p>This class does the layout maths; block positions come from {@link #laneBlocks}.</p>
 */
public final class LuckyBlockRace {

    /** Blocks between neighbouring lanes (X axis). */
    public static final int LANE_SPACING = 12;
    /** Default lane length in blocks. */
    public static final int DEFAULT_LENGTH = 60;
    /** Default sky height the wall sits at. */
    public static final int DEFAULT_Y = 120;
    /** Blocks either side of the wall for the start and finish platforms. */
    public static final int PLATFORM = 4;

    /** A block position as plain maths, so this stays headless-testable. */
    public record Pos(int x, int y, int z) {}

    /**
     * Lane index is the position in this list, so the order given at construction fixes each
     * racer's X.
     */
    private final List<UUID> racers;
    private final int length;
    private final int y;
    /** One past the highest step each racer has broken. */
    private final Map<UUID, Integer> furthest = new HashMap<>();
    /**
     * Each racer's set of distinct broken steps. Its size reaching length is what counts as a
     * finished wall.
     */
    private final Map<UUID, Set<Integer>> broken = new LinkedHashMap<>();
    private final Map<UUID, Integer> deaths = new HashMap<>();
    private UUID winner;

    public LuckyBlockRace(List<UUID> racers) {
        this(racers, DEFAULT_LENGTH, DEFAULT_Y);
    }

    public LuckyBlockRace(List<UUID> racers, int length, int y) {
        if (racers.size() < 2) {
            throw new IllegalArgumentException("A race needs at least two players");
        }
        // Duplicate UUIDs would share one entry in each map, and indexOf would only ever find the
        // first lane.
        if (new HashSet<>(racers).size() != racers.size()) {
            throw new IllegalArgumentException("A player cannot race themselves");
        }
        if (length < 10 || length > 500) {
            throw new IllegalArgumentException("Lane length must be 10..500");
        }
        // The copy keeps lane positions fixed even if the caller's list changes later.
        this.racers = List.copyOf(racers);
        this.length = length;
        this.y = y;
        for (var r : racers) {
            furthest.put(r, 0);
            broken.put(r, new HashSet<>());
            deaths.put(r, 0);
        }
    }

    public List<UUID> racers() {
        return racers;
    }

    public int length() {
        return length;
    }

    /** Lane index of a racer (0 = leftmost), or -1 if not racing. */
    public int laneIndex(UUID racer) {
        return racers.indexOf(racer);
    }

    /** The platform a player starts every life on, just behind their wall. */
    public Pos start(UUID racer) {
        // The start sits behind step 0: z = -4 with the default PLATFORM.
        return new Pos(laneX(racer), y, -PLATFORM);
    }

    /** The finish platform past their last block. */
    public Pos finish(UUID racer) {
        // The finish sits past the last step: z = 64 for a 60-block lane.
        return new Pos(laneX(racer), y, length + PLATFORM);
    }

    /** The block at a step along a racer's lane. */
    public Pos block(UUID racer, int step) {
        // Valid steps are 0..length-1, one block per Z.
        if (step < 0 || step >= length) {
            throw new IllegalArgumentException("Step out of the lane: " + step);
        }
        return new Pos(laneX(racer), y, step);
    }

    /** Every block in a racer's wall, in step order. */
    public List<Pos> laneBlocks(UUID racer) {
        List<Pos> blocks = new ArrayList<>();
        for (int step = 0; step < length; step++) {
            blocks.add(block(racer, step));
        }
        return List.copyOf(blocks);
    }

    /** X coordinate of a racer's lane centre - Z runs along the lane. */
    public int laneX(UUID racer) {
        int index = laneIndex(racer);
        if (index < 0) {
            throw new IllegalArgumentException("Not in this race");
        }
        // Lane 2 sits at x = 24.
        return index * LANE_SPACING;
    }

    /**
     * A racer broke the block at a step. Returns true if that block had not been broken
     * before; progress then moves up to at least one past this step.
     */
    public boolean breakBlock(UUID racer, int step) {
        // This throws for an unknown racer or an out-of-range step before any map is touched, so
        // broken.get below never sees a missing key.
        block(racer, step); // validates
        boolean fresh = broken.get(racer).add(step);
        if (fresh) {
            // Progress is the highest step plus one, not a count. Breaking step 9 first gives 10
            // even with steps 0..8 still standing.
            furthest.merge(racer, step + 1, Math::max);
        }
        return fresh;
    }

    /** Has this block been broken already? */
    public boolean isBroken(UUID racer, int step) {
        return broken.getOrDefault(racer, Set.of()).contains(step);
    }

    /** How far a racer has got - 0..length. */
    public int progress(UUID racer) {
        return furthest.getOrDefault(racer, 0);
    }

    public int deaths(UUID racer) {
        return deaths.getOrDefault(racer, 0);
    }

    /**
     * A racer died. They respawn at their start with no progress lost; the death is
     * counted and the respawn position returned.
     */
    public Pos died(UUID racer) {
        // Resolving the start first makes an unknown racer throw before merge can add a deaths
        // entry for them.
        Pos start = start(racer);
        deaths.merge(racer, 1, Integer::sum);
        return start;
    }

    /**
     * Did a racer just reach the finish? Only possible with the whole wall broken and
     * no winner yet.
     */
    public boolean reachedFinish(UUID racer) {
        if (winner != null) {
            return false;
        }
        // This counts distinct broken steps rather than progress, so skipping blocks never reaches
        // the finish.
        if (broken.getOrDefault(racer, Set.of()).size() < length) {
            return false;
        }
        // The first racer through claims the win. Every later call returns false, including a
        // repeat call for the winner.
        winner = racer;
        return true;
    }

    public UUID winner() {
        return winner;
    }

    public boolean finished() {
        return winner != null;
    }

    /**
     * Standings: furthest first, ties broken by fewer deaths, then lane index for a
     * stable order. Works mid-race as well as at the end.
     */
    public List<UUID> standings() {
        List<UUID> order = new ArrayList<>(racers);
        order.sort((a, b) -> {
            // b before a, so higher progress sorts first.
            int byProgress = Integer.compare(progress(b), progress(a));
            if (byProgress != 0) {
                return byProgress;
            }
            int byDeaths = Integer.compare(deaths(a), deaths(b));
            // Lane indices are 0..n-1, so the subtraction cannot overflow.
            return byDeaths != 0 ? byDeaths : laneIndex(a) - laneIndex(b);
        });
        return List.copyOf(order);
    }

    /** Share of the lane cleared, 0..1. */
    public double fraction(UUID racer) {
        // With 30 of 60 steps, this returns 0.5.
        return Math.min(1.0, (double) progress(racer) / length);
    }
}
