/*
 * Counts tick calls down to a supply drop, then over later calls picks a candidate column near the
 * participants' average position. It holds a chunk ticket on that column and, once the chunk is
 * returned, places a barrel on the surface, fills it with shuffled rolled loot and announces it.
 * State lives across calls in fields: the active context, the countdown, preparation counters, the
 * candidate and its ticket, and a capped list of markers that emit particles until they expire or
 * their barrel changes. Preparation ends through finishPreparation on success, error, spent
 * attempts or timeout, releasing any held ticket. cancel clears everything when the world or
 * participants no longer qualify.
 */
package dev.sollevan.loot;

import com.mojang.logging.LogUtils;

import dev.sollevan.block.BlockLedger;
import dev.sollevan.presentation.SoundCues;
import dev.sollevan.presentation.SoundPlayer;
import dev.sollevan.round.RegionAllocation;
import dev.sollevan.round.RoundManager;
import dev.sollevan.round.SpawnPreparation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Scheduler for periodic supply drops. A candidate chunk is held with a
 * ticket until its surface is loaded, twelve loot rolls are generated, and a
 * vanilla barrel is placed and checked before the announcement fires.
 * Contents are shuffled across the barrel slots so roll order is not revealed.
 */
public final class SupplyDropService {
    /**
     * This counts rolls, not stacks; each roll may add companion stacks to the barrel.
     */
    public static final int LOOT_SLOTS = 12;
    public static final String ID_TAG = "SolleVanSupplyId";

    private static final int MAX_ATTEMPTS = 8;
    private static final int MAX_PREPARATION_TICKS = 200;
    private static final int MARKER_TICKS = 2_400;
    /**
     * The ticket is added at level 0 with the chunk position as its key and removed later with the
     * same level and key.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_(
            "crystal_chaos_supply", Comparator.comparingLong(ChunkPos::m_45588_));

    private final Random random;

    public SupplyDropService() {
        this(new Random());
    }

    public SupplyDropService(Random random) {
        this.random = Objects.requireNonNull(random);
    }

    /**
     * participants is copied, so later changes to the caller's list are not seen; List.copyOf also
     * rejects a null list or null elements.
     */
    public record Context(ServerLevel world, RegionAllocation.Region region, List<BlockPos> participants,
            Supplier<LootService> loot, Consumer<String> announce) {
        public Context {
            Objects.requireNonNull(world);
            Objects.requireNonNull(region);
            participants = List.copyOf(participants);
            Objects.requireNonNull(loot);
            Objects.requireNonNull(announce);
        }
    }

    /**
     * expiresAt is compared against the elapsed tick-call counter, not world time.
     */
    private record Marker(BlockPos pos, UUID identity, int expiresAt) {
    }

    private final List<Marker> markers = new ArrayList<>();
    private Context active;
    private int elapsed;
    private int untilNext;
    private int preparationTicks;
    private int attempts;
    private boolean preparing;
    private BlockPos candidate;
    private ChunkPos ticket;

    public void tick(Context context, int minutes) {
        // The interval is validated before any state changes, so a bad value throws even while a
        // drop is being prepared.
        if (minutes < 2 || minutes > 30)
            throw new IllegalArgumentException("Supply interval must be 2-30 minutes.");
        // A non-round dimension, an empty participant list or no participant inside the region
        // cancels everything, markers included.
        if (!RoundManager.isRoundDimension(context.world().m_46472_())
                || context.participants().isEmpty()
                || context.participants().stream().noneMatch(player ->
                context.region().contains(player.m_123341_(), player.m_123343_()))) {
            cancel();
            return;
        }
        // A different world object or a different region restarts the full countdown, for example
        // 5 minutes gives 6000 calls. The same world and region only refresh the context, so new
        // participant positions are used.
        if (active == null || active.world() != context.world()
                || !active.region().equals(context.region())) {
            cancel();
            active = context;
            untilNext = minutes * 60 * 20;
        } else {
            active = context;
        }
        elapsed++;
        // Markers are checked on every 20th call.
        if (elapsed % 20 == 0) tickMarkers();
        // While preparing, the countdown is paused, and each call advances preparation by one
        // step.
        if (preparing) {
            prepareStep();
            return;
        }
        if (--untilNext > 0) return;
        // The countdown restarts as preparation begins, so the next interval runs from the start
        // of preparation, not from the crate landing.
        untilNext = minutes * 60 * 20;
        preparing = true;
        attempts = 0;
        preparationTicks = 0;
        requestCandidate();
    }

    private void prepareStep() {
        // Preparation gives up after 200 steps, or once the attempt budget is spent and no ticket
        // is held.
        if (++preparationTicks > MAX_PREPARATION_TICKS
                || attempts >= MAX_ATTEMPTS && ticket == null) {
            finishPreparation();
            return;
        }
        // With no ticket, because the candidate was rejected or released after a failed position,
        // this step picks a new candidate.
        if (ticket == null) {
            requestCandidate();
            return;
        }
        try {
            LevelChunk chunk = active.world().m_7726_().m_7131_(
                    ticket.f_45578_, ticket.f_45579_);
            // If the chunk is not yet returned, the ticket is kept and the next step tries again.
            if (chunk == null) return;
            // The heightmap is read at the local column (x & 15, z & 15), and the crate goes one
            // block above it. Example: x = -3 gives local 13.
            int surface = chunk.m_5885_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    candidate.m_123341_() & 15, candidate.m_123343_() & 15) + 1;
            BlockPos pos = new BlockPos(candidate.m_123341_(), surface, candidate.m_123343_());
            // Success ends preparation. A failed position falls through to release the ticket, so
            // the next step picks another candidate.
            if (safeCratePosition(active, pos) && placeCrate(pos)) {
                finishPreparation();
                return;
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().warn(
                    "Supply drop skipped after preparation error: {}", error.toString());
            finishPreparation();
            return;
        }
        releaseTicket();
    }

    private void requestCandidate() {
        // attempts counts every call, including rejected candidates: calls with attempts 0..7
        // proceed and the ninth call ends preparation.
        if (active == null || attempts++ >= MAX_ATTEMPTS) {
            finishPreparation();
            return;
        }
        List<BlockPos> players = active.participants().stream()
                .filter(player -> active.region().contains(
                        player.m_123341_(), player.m_123343_())).toList();
        if (players.isEmpty()) {
            finishPreparation();
            return;
        }
        // The centre is the rounded average position of the participants inside the region.
        int centreX = (int) Math.round(players.stream().mapToInt(Vec3i::m_123341_).average().orElseThrow());
        int centreZ = (int) Math.round(players.stream().mapToInt(Vec3i::m_123343_).average().orElseThrow());
        // spread is radius/4 clamped to 8..192, and each axis gets a uniform offset in
        // -spread..spread. Example: radius 400 gives spread 100.
        int spread = Math.min(192, Math.max(8, active.region().radius() / 4));
        int x = centreX + random.nextInt(spread * 2 + 1) - spread;
        int z = centreZ + random.nextInt(spread * 2 + 1) - spread;
        // The candidate is clamped into the square centre ± (radius − margin), with margin =
        // min(16, radius/2). Example: centre 0 and radius 400 give -384..384.
        int margin = Math.min(16, active.region().radius() / 2);
        x = Math.max(active.region().centerX() - active.region().radius() + margin,
                Math.min(active.region().centerX() + active.region().radius() - margin, x));
        z = Math.max(active.region().centerZ() - active.region().radius() + margin,
                Math.min(active.region().centerZ() + active.region().radius() - margin, z));
        // The local chunk coordinate is clamped to 2..13, keeping the crate off chunk edges within
        // safeCratePosition's 1..14 rule. Example: x = -1 has chunk base -16 and local 15, so it
        // becomes -3.
        x = (x & ~15) + Math.max(2, Math.min(13, x & 15));
        z = (z & ~15) + Math.max(2, Math.min(13, z & 15));
        candidate = new BlockPos(x, 0, z);
        // If the 3×3 area around the candidate leaves the region, no ticket is taken, and the next
        // step retries with another attempt.
        if (!active.region().contains(x - 1, z - 1)
                || !active.region().contains(x + 1, z + 1)) return;
        ticket = new ChunkPos(candidate);
        try {
            active.world().m_7726_().m_8387_(TICKET, ticket, 0, ticket);
        } catch (RuntimeException error) {
            LogUtils.getLogger().warn(
                    "Supply drop skipped after chunk request error: {}", error.toString());
            finishPreparation();
        }
    }

    /**
     * Cheap geometric checks run before the world lookups. The chunk must be returned and the
     * block state checks at the position and below must pass, with no block entity present.
     */
    public static boolean safeCratePosition(Context context, BlockPos pos) {
        if (!RoundManager.isRoundDimension(context.world().m_46472_())
                || !context.region().contains(pos.m_123341_() - 1, pos.m_123343_() - 1)
                || !context.region().contains(pos.m_123341_() + 1, pos.m_123343_() + 1)
                || (pos.m_123341_() & 15) < 1 || (pos.m_123341_() & 15) > 14
                || (pos.m_123343_() & 15) < 1 || (pos.m_123343_() & 15) > 14)
            return false;
        if (context.world().m_7726_().m_7131_(
                pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
                || !context.world().m_8055_(pos).m_60795_()
                || context.world().m_7702_(pos) != null
                || context.world().m_8055_(pos.m_7495_()).m_155947_()) return false;
        // A position below the 144 threshold measured by m_123331_ to any participant is rejected.
        if (context.participants().stream().anyMatch(player ->
                player.m_123331_(pos) < 144)) return false;
        return SpawnPreparation.safeSpawn(context.world(), pos);
    }

    /**
     * All twelve rolls are made before the block is placed, so a failed placement discards them.
     */
    private boolean placeCrate(BlockPos pos) {
        LootService loot = active.loot().get();
        if (loot == null) return false;
        List<ItemStack> contents = new ArrayList<>();
        for (int slot = 0; slot < LOOT_SLOTS; slot++) {
            ItemStack award = loot.roll(false);
            LootService.markSource(award, "supply_drop");
            contents.addAll(loot.withCompanions(award));
        }
        // The barrel is placed facing up with update flag 3; if placement or the block-entity
        // check fails, placeCrate returns false and prepareStep releases the ticket.
        if (!active.world().m_7731_(pos, Blocks.f_50618_.m_49966_()
                .m_61124_(BarrelBlock.f_49042_, Direction.UP), 3)) return false;
        if (!(active.world().m_7702_(pos) instanceof BarrelBlockEntity barrel)) return false;
        UUID identity = UUID.randomUUID();
        // A fresh UUID is stored in the barrel's persistent data; tickMarkers compares it to tell
        // whether the block is still this crate.
        barrel.getPersistentData().m_128362_(ID_TAG, identity);
        barrel.m_58638_(Component.m_237113_("Crystal Chaos Supply Drop"));
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < barrel.m_6643_(); slot++) slots.add(slot);
        // Rolled stacks go into randomly ordered slots. The contents must not outnumber the
        // barrel's slots, or slots.get throws and prepareStep's catch ends the drop.
        Collections.shuffle(slots, random);
        for (int index = 0; index < contents.size(); index++) {
            barrel.m_6836_(slots.get(index), contents.get(index));
        }
        barrel.m_6596_();
        BlockLedger.get(active.world()).mark(active.world(), pos);
        // The marker lasts 2400 tick calls from placement.
        markers.add(new Marker(pos.m_7949_(), identity, elapsed + MARKER_TICKS));
        // At most eight markers are kept; the oldest is dropped first.
        if (markers.size() > 8) markers.remove(0);
        active.announce().accept("Supply drop! A crate with 12 combat loot rolls landed at X "
                + pos.m_123341_() + ", Y " + pos.m_123342_() + ", Z " + pos.m_123343_()
                + ". Same gear rarity odds as every chest.");
        active.world().m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.2F, 1.1F);
        SoundPlayer.toAll(active.world().m_7654_(), SoundCues.Moment.SUPPLY_DROP);
        return true;
    }

    private void tickMarkers() {
        // Expired markers are removed before the survivors are checked.
        markers.removeIf(marker -> marker.expiresAt() <= elapsed);
        // The loop runs over a copy because it removes entries from markers.
        for (Marker marker : List.copyOf(markers)) {
            // Markers whose chunk lookup returns null are kept but skipped this round.
            if (active.world().m_7726_().m_7131_(
                    marker.pos().m_123341_() >> 4, marker.pos().m_123343_() >> 4) == null) continue;
            // A marker is dropped when its block is no longer a barrel carrying the matching
            // ID_TAG UUID, or when m_7983_ reports true.
            if (!(active.world().m_7702_(marker.pos()) instanceof BarrelBlockEntity barrel)
                    || !barrel.getPersistentData().m_128403_(ID_TAG)
                    || !barrel.getPersistentData().m_128342_(ID_TAG).equals(marker.identity())
                    || barrel.m_7983_()) {
                markers.remove(marker);
                continue;
            }
            // Eight particles are spawned two blocks above the crate's column centre.
            active.world().m_8767_(ParticleTypes.f_123810_,
                    marker.pos().m_123341_() + 0.5, marker.pos().m_123342_() + 2.0,
                    marker.pos().m_123343_() + 0.5, 8, 0.15, 1.2, 0.15, 0.02);
        }
    }

    private void finishPreparation() {
        releaseTicket();
        preparing = false;
    }

    private void releaseTicket() {
        if (ticket != null && active != null) {
            active.world().m_7726_().m_8438_(TICKET, ticket, 0, ticket);
        }
        ticket = null;
        candidate = null;
    }

    /**
     * Because active becomes null, the next qualifying tick starts a full interval again.
     */
    public void cancel() {
        finishPreparation();
        active = null;
        elapsed = 0;
        untilNext = 0;
        markers.clear();
    }

    public boolean preparing() {
        return preparing;
    }

    public boolean hasTicket() {
        return ticket != null;
    }

    public List<BlockPos> markedCrates() {
        return markers.stream().map(Marker::pos).toList();
    }
}
