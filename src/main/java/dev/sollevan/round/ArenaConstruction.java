/*
 * Builds a battlefield in a round dimension by rewriting the blocks around an origin a little on
 * each server tick, then waits until the chunks holding player spawns are available. The
 * constructor validates the region and height bounds and lists the covered chunks. Each tick()
 * works through one chunk at a time: it registers the chunk with TICKET, polls until it is loaded,
 * then walks its cells with a resumable cursor. After the last chunk, preparePlayerChunks handles
 * spawn chunks one by one before complete() turns true. close() must be called to release every
 * chunk registered under TICKET and to stop further ticks.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Incrementally replaces the arena area with the battlefield layout. Only chunks inside the
 *  allocated round region are forceloaded, and changed cells are capped per server tick. */
public final class ArenaConstruction implements RoundPreparation {
    /**
     * Caps how many cells one tick inspects, so a full 16x16 chunk slice of 7,424 cells takes at
     * least four ticks.
     */
    public static final int CELLS_PER_TICK = 2_048;
    /**
     * Separate cap on actual block writes; a tick stops at whichever limit it reaches first.
     */
    public static final int CHANGES_PER_TICK = 512;
    /**
     * Counted on every tick() that is not already finished, failed or closed, including ticks
     * spent waiting on spawn chunks; on the 12,001st such tick construction fails.
     */
    private static final int MAX_TICKS = 12_000;
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("crystal_chaos_arena", Comparator.comparingLong(ChunkPos::m_45588_));
    private static final Map<ArenaLayout.Material, BlockState> PALETTE = palette();

    private final ServerLevel world;
    private final RegionAllocation.Region region;
    private final ArenaLayout layout;
    private final BlockPos origin;
    private final List<ChunkPos> chunks = new ArrayList<>();
    /**
     * Chunks registered at level 0 for building; kept until close() or until the chunk is reused
     * as a spawn chunk.
     */
    private final Set<ChunkPos> tickets = new LinkedHashSet<>();
    /**
     * Spawn chunks registered at level 2; close() releases each set with the level it was added
     * with.
     */
    private final Set<ChunkPos> playerTickets = new LinkedHashSet<>();
    private final Set<ChunkPos> readySpawns = new LinkedHashSet<>();
    private final Map<UUID, BlockPos> spawns = new LinkedHashMap<>();
    /**
     * The single spawn chunk currently being polled, or null when the next one must be chosen.
     */
    private ChunkPos waitingSpawn;
    private int chunkIndex;
    /**
     * Linear index of the next cell within the current chunk's clipped box, so work resumes there
     * on the next tick.
     */
    private int cursor;
    private int ticks;
    private int lastTickChanges;
    private long completedCells;
    private boolean closed;
    private boolean chunkReady;
    private boolean playersReady;
    private String failure;

    public ArenaConstruction(ServerLevel world, RegionAllocation.Region region, ArenaLayout layout, BlockPos origin) {
        if (!RoundManager.isRoundDimension(world.m_46472_())) {
            throw new IllegalArgumentException("Arena construction requires an owned round dimension.");
        }
        int radius = layout.radius();
        // The region must contain one block beyond the radius on each side, so the arena never
        // touches the region edge.
        if (!region.contains(origin.m_123341_() - radius - 1, origin.m_123343_() - radius - 1)
                || !region.contains(origin.m_123341_() + radius + 1, origin.m_123343_() + radius + 1)) {
            throw new IllegalArgumentException("Arena exceeds its allocated round region.");
        }
        // Both bounds are strict: the lowest and highest arena layers must lie strictly inside the
        // world's height range.
        if (origin.m_123342_() + ArenaLayout.MIN_Y <= world.m_141937_() || origin.m_123342_() + ArenaLayout.MAX_Y >= world.m_151558_()) {
            throw new IllegalArgumentException("Arena exceeds the world's build limits.");
        }
        this.world = world;
        this.region = region;
        this.layout = layout;
        this.origin = origin.m_7949_();
        // Shifting by 4 floors toward negative infinity, so negative coordinates map correctly;
        // origin x -5 with radius 20 gives chunk x -2 through 0. Chunks are ordered x-major, then
        // z.
        for (int cx = (origin.m_123341_() - radius) >> 4; cx <= (origin.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (origin.m_123343_() - radius) >> 4; cz <= (origin.m_123343_() + radius) >> 4; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        layout.spawns().forEach((id, point) ->
                this.spawns.put(id, origin.m_7918_(point.x(), point.y(), point.z())));
    }

    @Override
    public void retainPlayers(Set<UUID> alive) {
        // Dropping a player here removes their spawn from the chunks preparePlayerChunks waits on
        // and from spawns().
        spawns.keySet().retainAll(alive);
    }

    @Override
    public void tick() {
        // Reset before the early returns, so idle or finished ticks report zero changes.
        lastTickChanges = 0;
        if (closed || complete() || failure != null) return;
        if (++ticks > MAX_TICKS) { failure = "Battlefield construction exceeded ten minutes."; return; }
        if (chunkIndex >= chunks.size()) { preparePlayerChunks(); return; }

        ChunkPos chunk = chunks.get(chunkIndex);
        if (!chunkReady) {
            // On first sight of a chunk the ticket is added and the tick ends; later ticks find it
            // already in the set and poll until the chunk source returns it non-null.
            if (tickets.add(chunk)) {
                world.m_7726_().m_8387_(TICKET, chunk, 0, chunk);
                return;
            }
            if (world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) return;
            chunkReady = true;
        }

        // The work area is the chunk clipped to the arena's square footprint, so edge chunks only
        // touch cells within the radius.
        int minX = Math.max(chunk.m_45604_(), origin.m_123341_() - layout.radius());
        int maxX = Math.min(chunk.m_45608_(), origin.m_123341_() + layout.radius());
        int minZ = Math.max(chunk.m_45605_(), origin.m_123343_() - layout.radius());
        int maxZ = Math.min(chunk.m_45609_(), origin.m_123343_() + layout.radius());
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        int plane = width * depth;
        // Each chunk column is covered for 29 layers starting at ArenaLayout.MIN_Y.
        int cellsPerChunk = plane * 29;
        int visited = 0;
        while (cursor < cellsPerChunk && visited++ < CELLS_PER_TICK && lastTickChanges < CHANGES_PER_TICK) {
            // The cursor runs layer by layer, and within a layer x varies fastest. With a 16x16
            // plane, cursor 300 gives layer MIN_Y + 1, inPlane 44, so x = minX + 12 and z = minZ +
            // 2.
            int y = ArenaLayout.MIN_Y + (cursor / plane);
            int inPlane = cursor % plane;
            int x = minX + (inPlane % width);
            int z = minZ + (inPlane / width);
            BlockPos pos = new BlockPos(x, origin.m_123342_() + y, z);
            // A failure here leaves the cursor unadvanced, and the failure check in tick() stops
            // all further work.
            if (!region.contains(x, z)) {
                failure = "Battlefield attempted to leave its allocated region.";
                return;
            }
            BlockState state = PALETTE.get(layout.at(x - origin.m_123341_(), y, z - origin.m_123343_()));
            // Cells that already match are counted as progress but do not use up the change
            // budget.
            if (!world.m_8055_(pos).equals(state)) {
                // Send the change to clients without triggering neighbour shape updates.
                world.m_7731_(pos, state, 2 | 16);
                lastTickChanges++;
            }
            cursor++;
            completedCells++;
        }
        // The finished chunk's ticket stays held; only the cursor and readiness flag reset for the
        // next chunk.
        if (cursor >= cellsPerChunk) {
            chunkIndex++;
            cursor = 0;
            chunkReady = false;
        }
    }

    private void preparePlayerChunks() {
        // Second phase for the chosen chunk: it must be returned by the chunk source and every
        // remaining spawn inside it must pass m_143340_ before it counts as ready.
        if (waitingSpawn != null) {
            if (world.m_7726_().m_7131_(waitingSpawn.f_45578_, waitingSpawn.f_45579_) == null) return;
            for (BlockPos spawn : spawns.values()) {
                if (new ChunkPos(spawn).equals(waitingSpawn) && !world.m_143340_(spawn)) return;
            }
            readySpawns.add(waitingSpawn);
            waitingSpawn = null;
            return;
        }
        // First phase: the first spawn whose chunk is not yet ready is chosen. Spawns that share a
        // chunk are handled once, because readySpawns skips them afterwards. With no spawns left,
        // players are ready at once.
        for (BlockPos spawn : spawns.values()) {
            ChunkPos chunk = new ChunkPos(spawn);
            if (readySpawns.contains(chunk)) continue;
            if (playerTickets.add(chunk)) {
                world.m_7726_().m_8387_(TICKET, chunk, 2, chunk);
                // A chunk already held at level 0 for building is released from that entry, so
                // each chunk is held under only one ticket at a time.
                if (tickets.remove(chunk)) world.m_7726_().m_8438_(TICKET, chunk, 0, chunk);
            }
            waitingSpawn = chunk;
            return;
        }
        playersReady = true;
    }

    @Override
    public boolean complete() { return !closed && playersReady; }

    @Override
    public String failure() { return failure; }

    /**
     * Returns an immutable snapshot, so callers cannot change the stored spawn positions.
     */
    @Override
    public Map<UUID, BlockPos> spawns() { return Map.copyOf(spawns); }

    /**
     * Counts inspected cells, whether or not they were changed, against the layout's total.
     */
    @Override
    public float progress() { return (float) completedCells / layout.totalCells(); }

    public int lastTickChanges() { return lastTickChanges; }

    public int heldTicketCount() { return tickets.size() + playerTickets.size(); }

    public BlockPos origin() { return origin; }
    public int radius() { return layout.radius(); }

    public ArenaKind kind() { return layout.kind(); }

    public boolean containsCombatPosition(double x, double y, double z) {
        // Horizontal bounds are open, so with origin x 100 and radius 20 only x strictly between
        // 80 and 120 counts; vertically from 10 below the origin inclusive to 24 above exclusive.
        return x > origin.m_123341_() - layout.radius() && x < origin.m_123341_() + layout.radius()
                && z > origin.m_123343_() - layout.radius() && z < origin.m_123343_() + layout.radius()
                && y >= origin.m_123342_() - 10 && y < origin.m_123342_() + 24;
    }

    @Override
    public void close() {
        // Repeated calls do nothing; the sets are cleared below, so no ticket is released twice.
        if (closed) return;
        closed = true;
        for (ChunkPos pos : tickets) world.m_7726_().m_8438_(TICKET, pos, 0, pos);
        for (ChunkPos pos : playerTickets) world.m_7726_().m_8438_(TICKET, pos, 2, pos);
        tickets.clear();
        playerTickets.clear();
        waitingSpawn = null;
    }

    private static Map<ArenaLayout.Material, BlockState> palette() {
        // Built as an EnumMap, then frozen with Map.copyOf so the shared static palette cannot be
        // changed.
        EnumMap<ArenaLayout.Material, BlockState> result = new EnumMap<>(ArenaLayout.Material.class);
        result.put(ArenaLayout.Material.AIR, Blocks.f_50016_.m_49966_());
        result.put(ArenaLayout.Material.BARRIER, Blocks.f_50375_.m_49966_());
        result.put(ArenaLayout.Material.STONE, Blocks.f_50470_.m_49966_());
        result.put(ArenaLayout.Material.TILE, Blocks.f_152559_.m_49966_());
        result.put(ArenaLayout.Material.BRICK, Blocks.f_50222_.m_49966_());
        result.put(ArenaLayout.Material.CRACKED, Blocks.f_50224_.m_49966_());
        result.put(ArenaLayout.Material.CALCITE, Blocks.f_152497_.m_49966_());
        result.put(ArenaLayout.Material.QUARTZ, Blocks.f_50472_.m_49966_());
        result.put(ArenaLayout.Material.AMETHYST, Blocks.f_152490_.m_49966_());
        result.put(ArenaLayout.Material.OBSIDIAN, Blocks.f_50080_.m_49966_());
        result.put(ArenaLayout.Material.LAMP, Blocks.f_50386_.m_49966_());
        result.put(ArenaLayout.Material.PURPUR, Blocks.f_50492_.m_49966_());
        result.put(ArenaLayout.Material.BLACKSTONE, Blocks.f_50735_.m_49966_());
        result.put(ArenaLayout.Material.IRON, Blocks.f_50075_.m_49966_());
        result.put(ArenaLayout.Material.MAGMA, Blocks.f_50450_.m_49966_());
        result.put(ArenaLayout.Material.BLUE_ICE, Blocks.f_50568_.m_49966_());
        result.put(ArenaLayout.Material.PACKED_ICE, Blocks.f_50354_.m_49966_());
        result.put(ArenaLayout.Material.SNOW, Blocks.f_50127_.m_49966_());
        result.put(ArenaLayout.Material.PRISMARINE, Blocks.f_50378_.m_49966_());
        result.put(ArenaLayout.Material.WATER, Blocks.f_49990_.m_49966_());
        result.put(ArenaLayout.Material.MOSS, Blocks.f_152544_.m_49966_());
        result.put(ArenaLayout.Material.MOSSY_BRICK, Blocks.f_50223_.m_49966_());
        // Leaves are stored with LeavesBlock.f_54419_ set to true instead of the block's default
        // state.
        result.put(ArenaLayout.Material.LEAVES, Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
        result.put(ArenaLayout.Material.LOG, Blocks.f_50002_.m_49966_());
        return Map.copyOf(result);
    }
}
