/*
 * Finds one safe, spread-out natural start per player in a region, advancing chunk loading a
 * little each server tick. Each tick either picks a new candidate column and holds a radius-0
 * ticket on its chunk, or inspects the chunk it is waiting on. A safe first look widens that
 * ticket to radius 2, and a second safe look, once the position is ready, commits the start.
 * Rejected candidates clear the wait and release tickets that cover neither a committed start nor
 * the waiting chunk. Callers tick until complete() or failure(), may prune players or revalidate
 * starts, and must close() to release every ticket.
 */
package dev.sollevan.round;

import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Promotes natural starts to FULL chunks one bounded server tick at a time. */
public final class SpawnPreparation implements RoundPreparation {
    /**
     * Ticket type ordered by the chunk's packed long; every add and remove passes the chunk as
     * both position and value so the two match.
     */
    private static final TicketType<ChunkPos> SETUP_TICKET =
            TicketType.m_9462_("crystal_chaos_setup", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * 2400 ticks, which is two minutes at 20 ticks per second.
     */
    private static final int MAX_TICKS = 120 * 20;
    /**
     * A held radius below this marks a chunk still in its first look.
     */
    private static final int PLAYER_TICKET_RADIUS = 2;

    private final ServerLevel world;
    private final RegionAllocation.Region region;
    /**
     * Player id to team id; insertion order decides which player gets the next candidate.
     */
    private final Map<UUID, Integer> players;
    /**
     * Distinct team ids in ascending order; a team's index picks its grid cell for loot starts.
     */
    private final List<Integer> teamIds;
    private final Map<UUID, BlockPos> spawns = new LinkedHashMap<>();
    /**
     * Ticket radius currently held per chunk, kept so each ticket is removed at the level it was
     * added with.
     */
    private final Map<ChunkPos, Integer> tickets = new LinkedHashMap<>();
    private final Random random;
    private final boolean lootStarts;

    /**
     * Chunk of the candidate under inspection; null means the next tick picks a new candidate.
     */
    private ChunkPos waiting;
    private BlockPos candidate;
    private UUID candidatePlayer;
    private int attempts;
    private int readinessPromotions;
    private int ticks;
    private String failure;
    private boolean closed;

    public SpawnPreparation(
            ServerLevel world,
            RegionAllocation.Region region,
            Map<UUID, Integer> players,
            boolean lootStarts,
            Random random
    ) {
        this.world = world;
        this.region = region;
        this.players = new LinkedHashMap<>(players);
        // Built once from the constructor argument, so pruning players later leaves the grid
        // layout unchanged.
        this.teamIds = players.values().stream().distinct().sorted().toList();
        this.lootStarts = lootStarts;
        this.random = random;
    }

    @Override
    public void retainPlayers(Set<UUID> alive) {
        // The in-flight candidate is abandoned when its player leaves; then tickets for chunks no
        // longer needed are released.
        players.keySet().retainAll(alive);
        spawns.keySet().retainAll(alive);
        if (waiting != null && !players.containsKey(candidatePlayer)) {
            waiting = null;
        }
        releaseUnusedTickets();
    }

    @Override
    public void tick() {
        if (closed || complete() || failure != null) {
            return;
        }

        // Waiting ticks count as well, so slow chunk loading alone can cause this failure.
        if (++ticks > MAX_TICKS) {
            failure = "Terrain preparation exceeded two minutes.";
            return;
        }

        if (waiting != null) {
            try {
                LevelChunk chunk = world.m_7726_().m_7131_(waiting.f_45578_, waiting.f_45579_);
                if (chunk == null) {
                    // The chunk is not loaded yet; keep waiting rather than failing the candidate.
                    return;
                }
                if (players.containsKey(candidatePlayer)) {
                    // The heightmap takes chunk-local coordinates; for x = -35, -35 & 15 is 13.
                    // Adding 1 puts the feet on the block above the surface.
                    int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            candidate.m_123341_() & 15, candidate.m_123343_() & 15) + 1;
                    BlockPos pos = new BlockPos(candidate.m_123341_(), y, candidate.m_123343_());
                    // separated compares squared distances, so a spacing of 12 becomes 144.
                    int spacing = lootStarts ? 6 : 12;
                    // The ticket was added at radius 0, so this branch is the first look. After
                    // widening, the method returns with waiting still set, and the next tick
                    // reaches the second look.
                    if (tickets.get(waiting) < PLAYER_TICKET_RADIUS) {
                        // First pass: if the start looks safe, widen the ticket so the
                        // surrounding chunks are loaded as well.
                        if (safeSpawn(world, pos) && separated(pos, spacing)) {
                            holdTicket(waiting, PLAYER_TICKET_RADIUS);
                            return;
                        }
                    } else if (world.m_143340_(pos)) {
                        // Second pass: commit only once the position is ready and still safe.
                        if (safeSpawn(world, pos) && separated(pos, spacing)) {
                            spawns.put(candidatePlayer, pos);
                        }
                    } else {
                        return;
                    }
                }
            } catch (RuntimeException exception) {
                failure = "Chunk preparation failed: " + exception.getMessage();
            }
            // Reached after a commit, a rejection, a departed player or an exception. The
            // candidate chunk's ticket is released unless a committed start lies in it.
            waiting = null;
            releaseUnusedTickets();
            return;
        }

        // Each new candidate spends one attempt: 5 players allow 256 attempts, 20 players allow
        // 480.
        if (++attempts > Math.max(256, players.size() * 24)) {
            failure = "No safe separated starts were found in this region.";
            return;
        }

        // A player without a start always exists here, because complete() returned false above,
        // which means there are fewer starts than players.
        candidatePlayer = players.keySet().stream()
                .filter(id -> !spawns.containsKey(id))
                .findFirst()
                .orElseThrow();
        int x = region.centerX();
        int z = region.centerZ();
        // A region radius of 50 gives 46; 200 is clamped to 96, and 5 is raised to 8.
        int radius = Math.min(96, Math.max(8, region.radius() - 4));
        if (lootStarts) {
            int team = teamIds.indexOf(players.get(candidatePlayer));
            // Teams sit on a grid over a 2800-block square centred on the region; 5 teams give 3
            // columns and 2 rows.
            int columns = (int) Math.ceil(Math.sqrt(teamIds.size()));
            int rows = (teamIds.size() + columns - 1) / columns;
            BlockPos teammate = spawns.entrySet().stream()
                    .filter(entry -> players.get(entry.getKey()).equals(players.get(candidatePlayer)))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
            if (teammate != null) {
                x = teammate.m_123341_();
                z = teammate.m_123343_();
                // Later members of a team are placed within 16 blocks of the first teammate's
                // start.
                radius = 16;
            } else {
                int width = 2800 / columns;
                int depth = 2800 / rows;
                // Cells are 2800 / columns wide, and the random offset keeps the point at least 48
                // blocks inside its cell. With 3 columns, team 4 is in column 1, so x becomes
                // centre - 1400 + 933 + 48 + 0 to 836.
                x += -1400 + (team % columns) * width + 48 + random.nextInt(Math.max(1, width - 96));
                z += -1400 + (team / columns) * depth + 48 + random.nextInt(Math.max(1, depth - 96));
                // A radius of 0 makes the jitter below nextInt(1), which is always 0.
                radius = 0;
            }
        }
        x += random.nextInt(radius * 2 + 1) - radius;
        z += random.nextInt(radius * 2 + 1) - radius;
        // Keep the candidate at least one block away from the chunk edges.
        x = (x & ~15) + Math.max(1, Math.min(14, x & 15));
        z = (z & ~15) + Math.max(1, Math.min(14, z & 15));
        candidate = new BlockPos(x, 0, z);
        // A point outside the region spends an attempt without holding any ticket.
        if (!region.contains(x, z)) {
            return;
        }
        ChunkPos chunk = new ChunkPos(candidate);
        holdTicket(chunk, 0);
        waiting = chunk;
    }

    @Override
    public boolean complete() {
        // Becomes false after close even if every player had a start; with no players it is true
        // at once.
        return !closed && spawns.size() == players.size();
    }

    @Override
    public String failure() {
        return failure;
    }

    @Override
    public Map<UUID, BlockPos> spawns() {
        return Map.copyOf(spawns);
    }

    @Override
    public float progress() {
        return players.isEmpty() ? 1.0F : (float) spawns.size() / players.size();
    }

    public int heldTicketCount() {
        return tickets.size();
    }

    /** Drops and returns the starts that are no longer loaded and safe. */
    public Map<UUID, BlockPos> revalidateSpawns() {
        Map<UUID, BlockPos> invalidated = new LinkedHashMap<>();
        for (Map.Entry<UUID, BlockPos> entry : spawns.entrySet()) {
            BlockPos pos = entry.getValue();
            // Shifting right by 4 gives chunk coordinates; a start whose chunk is no longer loaded
            // is dropped without the other checks.
            String reason = world.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
                    ? "held FULL chunk is unavailable"
                    : unsafeSpawnReason(world, pos);
            if (reason != null) {
                invalidated.put(entry.getKey(), pos);
                LogUtils.getLogger().warn("Replacing changed natural start for {} at {} in {}: {}",
                        entry.getKey(), pos, world.m_46472_().m_135782_(), reason);
            }
        }
        if (!invalidated.isEmpty()) {
            spawns.keySet().removeAll(invalidated.keySet());
            releaseUnusedTickets();
        }
        return Map.copyOf(invalidated);
    }

    private boolean separated(BlockPos pos, int spacing) {
        // Uses squared distances, so a spacing of 6 rejects any start whose squared distance is
        // under 36.
        return spawns.values().stream().noneMatch(other -> other.m_123331_(pos) < spacing * spacing);
    }

    /**
     * Never narrows a held ticket. The wider ticket is added before the old one is removed, so the
     * chunk never loses its hold. If the removal throws, the new ticket is taken back and the map
     * keeps the old radius.
     */
    private void holdTicket(ChunkPos chunk, int radius) {
        Integer previous = tickets.get(chunk);
        if (previous != null && previous >= radius) {
            return;
        }
        world.m_7726_().m_8387_(SETUP_TICKET, chunk, radius, chunk);
        if (previous != null) {
            try {
                world.m_7726_().m_8438_(SETUP_TICKET, chunk, previous, chunk);
            } catch (RuntimeException exception) {
                world.m_7726_().m_8438_(SETUP_TICKET, chunk, radius, chunk);
                throw exception;
            }
        }
        tickets.put(chunk, radius);
        if (radius == PLAYER_TICKET_RADIUS) {
            readinessPromotions++;
        }
    }

    private void releaseUnusedTickets() {
        // Only the chunks of committed starts and the waiting chunk stay held.
        Set<ChunkPos> kept = new HashSet<>();
        spawns.values().forEach(pos -> kept.add(new ChunkPos(pos)));
        if (waiting != null) {
            kept.add(waiting);
        }
        // Iterates a copy because entries are removed from tickets inside the loop.
        for (Map.Entry<ChunkPos, Integer> entry : Map.copyOf(tickets).entrySet()) {
            ChunkPos chunk = entry.getKey();
            if (!kept.contains(chunk)) {
                world.m_7726_().m_8438_(SETUP_TICKET, chunk, entry.getValue(), chunk);
                tickets.remove(chunk);
            }
        }
    }

    @Override
    public void close() {
        // Repeated calls release nothing a second time.
        if (closed) {
            return;
        }
        closed = true;
        // Release every held ticket with the same identity it was added with.
        for (Map.Entry<ChunkPos, Integer> entry : tickets.entrySet()) {
            world.m_7726_().m_8438_(SETUP_TICKET, entry.getKey(), entry.getValue(), entry.getKey());
        }
        tickets.clear();
        waiting = null;
    }

    public static boolean safeSpawn(ServerLevel world, BlockPos pos) {
        return unsafeSpawnReason(world, pos) == null;
    }

    /**
     * Returns null when pos, the feet block, is a safe landing, and a reason text otherwise. The
     * checks run in order: height, floor, footprint, nearby drops, then hostiles.
     */
    private static String unsafeSpawnReason(ServerLevel world, BlockPos pos) {
        // The head block at y + 1 and the block above it must stay under the build limit.
        if (pos.m_123342_() <= world.m_141937_() || pos.m_123342_() + 2 >= world.m_151558_()) {
            return "outside safe build height";
        }
        BlockPos floorPos = pos.m_7495_();
        BlockState floor = world.m_8055_(floorPos);

        // A snow layer counts as floor when the block beneath it is a safe solid support.
        BlockPos supportPos = floorPos.m_7495_();
        // Only for a snow layer does support mean the block below it; otherwise it is the floor
        // itself.
        BlockState support = floor.m_60713_(Blocks.f_50125_) ? world.m_8055_(supportPos) : floor;
        boolean supportedSnow = floor.m_60713_(Blocks.f_50125_)
                && support.m_60783_(world, supportPos, Direction.UP)
                && support.m_60819_().m_76178_()
                && !support.m_60713_(Blocks.f_50450_)
                && !support.m_60713_(Blocks.f_50683_)
                && !support.m_60713_(Blocks.f_50684_);
        // The floor must offer a sturdy top face, or be snow resting on one; it must also hold no
        // fluid and be none of the listed blocks.
        if ((!floor.m_60783_(world, floorPos, Direction.UP) && !supportedSnow)
                || !floor.m_60819_().m_76178_()
                || floor.m_60713_(Blocks.f_50450_) || floor.m_60713_(Blocks.f_50128_)
                || floor.m_60713_(Blocks.f_50683_) || floor.m_60713_(Blocks.f_50684_)
                || floor.m_60713_(Blocks.f_152499_)) {
            return "unsafe support at " + floorPos + ": " + floor;
        }

        // The 3x3 footprint at feet and head height must be loaded, passable and free of hazards.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    // dy 0 and 1 cover feet and head height, 18 positions in all.
                    BlockPos check = pos.m_7918_(dx, dy, dz);
                    if (world.m_7726_().m_7131_(check.m_123341_() >> 4, check.m_123343_() >> 4) == null) {
                        return "landing footprint is not loaded";
                    }
                    BlockState state = world.m_8055_(check);
                    // An empty collision shape means the block can be walked through.
                    if (!state.m_60812_(world, check).m_83281_() || !state.m_60819_().m_76178_()
                            || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                            || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_152499_)) {
                        return "obstructed or hazardous landing footprint at " + check + ": " + state;
                    }
                }
            }
        }

        // Each column of the 3x3 footprint needs a solid support within three blocks below,
        // with no hazards above that support.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                boolean supported = false;
                for (int depth = 1; depth <= 3; depth++) {
                    // Scans downward up to three blocks; for the centre column, the first step is
                    // the floor already checked above.
                    BlockPos check = pos.m_7918_(dx, -depth, dz);
                    BlockState state = world.m_8055_(check);
                    // A fluid or listed block found before the first sturdy top fails the landing,
                    // even if solid support lies below it.
                    if (!state.m_60819_().m_76178_()
                            || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                            || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                            || state.m_60713_(Blocks.f_152499_)
                            || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)) {
                        return "hazard beside landing at " + check;
                    }
                    if (state.m_60783_(world, check, Direction.UP)) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    return "unsafe drop beside landing";
                }
            }
        }

        // The hostile test runs last, only after every block check has passed.
        return RoundSafety.hostileNear(world, pos) ? "hostile mob or explosive near landing" : null;
    }
}
