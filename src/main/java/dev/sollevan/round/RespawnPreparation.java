/*
 * Drives a tick-by-tick search for a respawn landing near one to sixteen anchors, then gates the
 * player's handoff onto it. Each tick builds a square ring of columns around the next anchor,
 * places tickets on the chunks around those columns, waits until every ticketed chunk is present,
 * expands each column into vertical candidates and tests at most 64 of them. Once safe is set the
 * caller moves the player, calls markTransferred, then polls handoffComplete, which revalidates
 * the landing, waits on the tracking fence and any dry period, releases the tickets and reports
 * completion two ticks later. A rejected landing sends the search back to the remaining
 * candidates, and close releases every ticket.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Searches for a safe respawn landing inside the bounds and keeps its chunks loaded until the handoff completes. */
final class RespawnPreparation implements AutoCloseable {
    /**
     * Ticks a transferred player must stay on one block before handoff may finish while hazard
     * recovery is on; at 20 ticks per second this is two seconds.
     */
    private static final int HAZARD_DRY_TICKS = 40;
    /**
     * Tickets are keyed by UUID, so this instance's random ticketId keeps its tickets apart from
     * others placed under the same type.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.m_9462_("sollevan_respawn", UUID::compareTo);
    private final UUID ticketId = UUID.randomUUID();
    private final ServerLevel world;
    private final RegionAllocation.Region bounds;
    private final List<BlockPos> anchors;
    private final boolean spectator;
    private final Predicate<BlockPos> separated;
    private final NativeTrackingRecheck trackingRecheck = new NativeTrackingRecheck();
    private final NativeTrackingFence trackingFence = new NativeTrackingFence();
    /**
     * Chunks this instance has ticketed, mapped to the level used, which releaseTickets passes
     * back; a chunk already in the map is not ticketed again.
     */
    private final Map<ChunkPos, Integer> tickets = new LinkedHashMap<>();
    /**
     * Vertical candidates for every column of the current anchor, scanned in order through
     * candidateIndex across several ticks.
     */
    private final List<BlockPos> candidates = new ArrayList<>();
    /**
     * Columns of the current anchor's rings; empty means the next tick must move on to the next
     * anchor.
     */
    private final List<BlockPos> columns = new ArrayList<>();
    /**
     * Chunks under the four diagonal corners of every column, which holdSearchTickets ticketed.
     */
    private final Set<ChunkPos> searchChunks = new LinkedHashSet<>();
    /**
     * Positions that failed once; they are skipped on later scans and kept across anchors.
     */
    private final Set<BlockPos> rejected = new HashSet<>();
    /**
     * Server tick when the search began; tick fails once more than 2,400 ticks have passed since
     * it.
     */
    private final int beganAtTick;
    private int anchorIndex;
    private int candidateIndex;
    private int retargets;
    private int candidateChecks;
    /**
     * Set by requireDryStability for non-spectators; while true, handoffComplete also waits for
     * the player to stay on one block for HAZARD_DRY_TICKS.
     */
    private boolean hazardRecovery;
    /**
     * Tick and block where the current stationary period began; null means no period is running.
     */
    private Integer drySinceTick;
    private BlockPos dryPosition;
    /**
     * Set by markTransferred and cleared by rejectLanding, so a rejected landing needs another
     * transfer.
     */
    private Integer transferredAtTick;
    /**
     * Tick when handoffComplete released the tickets; completion comes two ticks after it.
     */
    private Integer releasedAtTick;
    private BlockPos safe;
    /**
     * Non-null marks a final failure; tick and handoffComplete do nothing further.
     */
    private String failure;
    private boolean closed;

    /**
     * Starts at the current server tick and accepts every candidate as separated.
     */
    RespawnPreparation(
            ServerLevel world,
            RegionAllocation.Region bounds,
            BlockPos preferred,
            BlockPos fallback,
            boolean spectator
    ) {
        this(world, bounds, preferred, fallback, spectator,
                world.m_7654_().m_129921_(), candidate -> true);
    }

    /**
     * List.of rejects null, so preferred must be non-null; a null fallback leaves a single anchor.
     */
    RespawnPreparation(
            ServerLevel world,
            RegionAllocation.Region bounds,
            BlockPos preferred,
            BlockPos fallback,
            boolean spectator,
            int beganAtTick,
            Predicate<BlockPos> separated
    ) {
        this(world, bounds,
                fallback == null ? List.of(preferred) : List.of(preferred, fallback),
                spectator, beganAtTick, separated);
    }

    /**
     * Anchors go through m_7949_ and are deduplicated in order, so a fallback equal to preferred
     * gives one anchor; after that there must be between one and sixteen.
     */
    RespawnPreparation(
            ServerLevel world,
            RegionAllocation.Region bounds,
            List<BlockPos> searchAnchors,
            boolean spectator,
            int beganAtTick,
            Predicate<BlockPos> separated
    ) {
        this.world = world;
        this.bounds = bounds;
        this.spectator = spectator;
        this.separated = separated;
        this.beganAtTick = beganAtTick;
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        searchAnchors.forEach(anchor -> unique.add(anchor.m_7949_()));
        if (unique.isEmpty() || unique.size() > 16) {
            throw new IllegalArgumentException("Rescue needs between one and sixteen search anchors.");
        }
        anchors = List.copyOf(unique);
    }

    void tick() {
        tick(true);
    }

    /**
     * The timeout is checked even when searchTerrain is false; begun at 1000, the search fails at
     * tick 3401, since 3400 - 1000 is not above 2,400.
     */
    void tick(boolean searchTerrain) {
        if (closed || failure != null) return;
        if (world.m_7654_().m_129921_() - beganAtTick > 2_400) {
            failure = "Safe respawn areas did not become ready within two minutes.";
            return;
        }
        if (!searchTerrain) return;
        // A chosen landing stays while the player has transferred, while its chunks are not ready
        // to judge, or while it is still acceptable; otherwise it is rejected and the search goes
        // on.
        if (safe != null) {
            if (transferred() || !readyFootprint(safe) || acceptable(safe)) return;
            rejectLanding(safe);
        }
        if (columns.isEmpty()) {
            if (anchorIndex >= anchors.size()) {
                failure = "No safe ground remains in the bounded landing search.";
                return;
            }
            BlockPos anchor = anchors.get(anchorIndex++);
            // Radius r visits only the ring where max(|dx|, |dz|) is r, so columns run nearest
            // first over a 25 by 25 square: one at radius 0, eight at radius 1.
            for (int radius = 0; radius <= 12; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        BlockPos position = anchor.m_7918_(dx, 0, dz);
                        // The column is kept only when its whole 3 by 3 footprint lies inside the
                        // bounds.
                        if (!insideFootprint(position)) continue;
                        columns.add(position);
                        for (int fx : new int[] { -1, 1 }) {
                            for (int fz : new int[] { -1, 1 }) {
                                searchChunks.add(new ChunkPos(position.m_7918_(fx, 0, fz)));
                            }
                        }
                    }
                }
            }
        }
        // Placing a new ticket ends the tick, so readiness is checked one tick later at the
        // earliest.
        if (holdSearchTickets()) return;
        // Every ticketed chunk, including those of earlier anchors, must return a chunk and pass
        // m_143340_ before any candidate is tested.
        for (ChunkPos chunk : tickets.keySet()) {
            if (world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null
                    || !world.m_143340_(chunk.m_151394_(world.m_5736_()))) {
                return;
            }
        }
        if (candidates.isEmpty()) {
            for (BlockPos column : columns) {
                LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
                // Fourteen tries per column at most: the column height, then alternating one block
                // up and down out to six, plus the heightmap top below; the set drops a top that
                // falls in this range.
                for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6 }) {
                    unique.add(column.m_7918_(0, dy, 0));
                }
                // Also try the block just above the column's surface.
                LevelChunk chunk = world.m_7726_().m_7131_(column.m_123341_() >> 4, column.m_123343_() >> 4);
                int top = chunk.m_5885_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_() & 15,
                        column.m_123343_() & 15
                ) + 1;
                unique.add(new BlockPos(column.m_123341_(), top, column.m_123343_()));
                candidates.addAll(unique);
            }
            candidateIndex = 0;
        }
        // Skipped rejected candidates still use up the 64 steps; 625 columns of 14 candidates
        // would take about 137 ticks.
        for (int work = 0; work < 64 && candidateIndex < candidates.size(); work++) {
            BlockPos candidate = candidates.get(candidateIndex++);
            if (rejected.contains(candidate)) continue;
            candidateChecks++;
            // A candidate whose footprint is not ready is rejected too, so it is not tried again.
            if (readyFootprint(candidate)) {
                boolean terrainSafe = spectator || SpawnPreparation.safeSpawn(world, candidate);
                if (terrainSafe && (spectator || separated.test(candidate))) {
                    safe = candidate;
                    return;
                }
                // An anchor that fails the terrain check turns on dry stability for the later
                // handoff.
                if (!terrainSafe && anchors.contains(candidate)) requireDryStability();
            }
            rejected.add(candidate);
        }
        // When every candidate is used the lists are cleared so the next tick takes the next
        // anchor; tickets and rejections stay.
        if (candidateIndex >= candidates.size()) {
            columns.clear();
            candidates.clear();
            searchChunks.clear();
        }
    }

    BlockPos safe() {
        return safe;
    }

    String failure() {
        return failure;
    }

    ServerLevel world() {
        return world;
    }

    /**
     * Checks only x and z against the bounds; height is ignored.
     */
    boolean contains(BlockPos position) {
        return bounds.contains(position.m_123341_(), position.m_123343_());
    }

    /**
     * Corners (-1, -1) and (+1, +1) must both be inside the bounds.
     */
    private boolean insideFootprint(BlockPos position) {
        return bounds.contains(position.m_123341_() - 1, position.m_123343_() - 1)
                && bounds.contains(position.m_123341_() + 1, position.m_123343_() + 1);
    }

    /**
     * && binds tighter than ||, so spectators are always acceptable and others need both
     * separation and safe terrain.
     */
    private boolean acceptable(BlockPos position) {
        return spectator || separated.test(position) && SpawnPreparation.safeSpawn(world, position);
    }

    /**
     * Spectators need only the block inside the bounds, others the whole footprint; then each
     * diagonal corner must have a chunk and the block must pass m_143340_.
     */
    private boolean readyFootprint(BlockPos position) {
        if (spectator ? !contains(position) : !insideFootprint(position)) return false;
        for (int dx : new int[] { -1, 1 }) {
            for (int dz : new int[] { -1, 1 }) {
                BlockPos corner = position.m_7918_(dx, 0, dz);
                if (world.m_7726_().m_7131_(corner.m_123341_() >> 4, corner.m_123343_() >> 4) == null) {
                    return false;
                }
            }
        }
        return world.m_143340_(position);
    }

    /**
     * Returns true when a new ticket was placed; if placing fails, close releases every ticket
     * placed so far before the error is rethrown.
     */
    private boolean holdSearchTickets() {
        boolean changed = false;
        try {
            for (ChunkPos chunk : searchChunks) {
                if (tickets.containsKey(chunk)) continue;
                world.m_7726_().m_8387_(TICKET, chunk, 2, ticketId);
                tickets.put(chunk, 2);
                changed = true;
            }
            return changed;
        } catch (RuntimeException error) {
            close();
            throw error;
        }
    }

    /**
     * Before transfer this checks safe, afterwards the player's current block; a wrong world or
     * unready footprint returns false without rejecting, while an unacceptable block is rejected.
     */
    boolean revalidateLanding(ServerPlayer player) {
        if (safe == null) return false;
        BlockPos position = transferred() ? player.m_20183_() : safe;
        if (transferred() && player.m_284548_() != world || !readyFootprint(position)) {
            if (hazardRecovery) resetDryStability();
            return false;
        }
        if (!acceptable(position)) {
            rejectLanding(position);
            return false;
        }
        // After transfer under hazard recovery, reaching a new block restarts the dry period at
        // the current tick.
        if (hazardRecovery && transferred() && (dryPosition == null || !dryPosition.equals(position))) {
            resetDryStability();
            dryPosition = position.m_7949_();
            drySinceTick = world.m_7654_().m_129921_();
        }
        return true;
    }

    void requireDryStability() {
        if (spectator) return;
        hazardRecovery = true;
        resetDryStability();
    }

    /**
     * If handoffComplete already released the tickets, they are placed again and the fence is
     * rearmed, so the release step must run again before completion.
     */
    private void resetDryStability() {
        drySinceTick = null;
        dryPosition = null;
        if (releasedAtTick != null) {
            releasedAtTick = null;
            holdSearchTickets();
            trackingFence.rearm();
        }
    }

    /**
     * Clears the landing and transfer state and turns on dry stability, so the caller must wait
     * for a new landing and transfer again.
     */
    private void rejectLanding(BlockPos position) {
        rejected.add(position.m_7949_());
        retargets++;
        requireDryStability();
        safe = null;
        transferredAtTick = null;
        releasedAtTick = null;
        trackingFence.rearm();
    }

    /**
     * For spectators only: takes the given block as the landing without searching.
     */
    void followLoadedSpectator(BlockPos position) {
        if (!spectator || !contains(position)) {
            throw new IllegalArgumentException("Spectator target is outside the active battlefield.");
        }
        safe = position.m_7949_();
    }

    boolean transferred() {
        return transferredAtTick != null;
    }

    /**
     * Valid only once per landing, after safe is set; rejectLanding clears the mark for the next
     * landing.
     */
    void markTransferred() {
        if (safe == null || transferred()) {
            throw new IllegalStateException("Respawn transfer is not ready or already happened.");
        }
        transferredAtTick = world.m_7654_().m_129921_();
    }

    /**
     * Returns true only after these pass in order: two ticks since transfer, the tracking fence,
     * the player's block, any dry period, then two ticks since the tickets were released.
     */
    boolean handoffComplete(ServerPlayer player, ServerPlayer loadingSource) {
        if (!transferred() || closed || failure != null) return false;
        trackingRecheck.tick(loadingSource, world);
        if (!revalidateLanding(player)) return false;
        int now = world.m_7654_().m_129921_();
        if (now - transferredAtTick < 2) return false;
        if (!trackingFence.ready(player, world, loadingSource)) {
            if (hazardRecovery) resetDryStability();
            return false;
        }
        BlockPos position = player.m_20183_();
        // The check repeats on the block the player actually stands on, including chunk ownership.
        if (player.m_284548_() != world
                || !bounds.contains(position.m_123341_(), position.m_123343_())
                || !world.m_143340_(position)
                || !PlayerChunkOwnership.ownsLanding(player, world, position)
                || (!spectator && !SpawnPreparation.safeSpawn(world, position))) {
            if (hazardRecovery) resetDryStability();
            return false;
        }
        // Dry since 500, the wait holds at 539 (39 ticks) and passes at 540.
        if (hazardRecovery && (drySinceTick == null || now - drySinceTick < HAZARD_DRY_TICKS)) return false;
        // The first passing call only releases the tickets; released at 600, the call returns true
        // from 602 on.
        if (releasedAtTick == null) {
            releaseTickets();
            releasedAtTick = now;
            return false;
        }
        return now - releasedAtTick >= 2;
    }

    /**
     * Each ticket is removed with the same type, chunk, level and id it was placed with.
     */
    private void releaseTickets() {
        for (Map.Entry<ChunkPos, Integer> ticket : tickets.entrySet()) {
            world.m_7726_().m_8438_(TICKET, ticket.getKey(), ticket.getValue(), ticketId);
        }
        tickets.clear();
    }

    /**
     * Later calls do nothing, so tickets are released once.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        trackingFence.close();
        releaseTickets();
    }
}
