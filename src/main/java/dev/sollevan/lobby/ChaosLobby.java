/*
 * Runs the shared lobby dimension: it builds and upgrades the plaza blocks in small batches, moves
 * players who ask to enter through a per-player arrival, and blocks damage, block changes and
 * explosions there. Per-server state lives in three weak maps: queued entry requests, arrivals in
 * progress and at most one plaza builder. A stored plaza version gates everything; until it
 * reaches 1 only the builder runs and requests stay queued. The end-of-tick handler drives it all
 * in order: round checks, builder steps, turning requests into arrivals, finishing or failing
 * arrivals, then hotbar, podium and per-player upkeep.
 */
package dev.sollevan.lobby;

import dev.sollevan.SolleVanMod;
import dev.sollevan.onboarding.WelcomeGuide;
import dev.sollevan.round.LobbyArrival;
import dev.sollevan.round.RoundManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class ChaosLobby {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("sollevan", "lobby"));
    public static final BlockPos SPAWN = new BlockPos(0, 100, 0);
    /**
     * Ticket type the builder adds for each chunk it works on and removes again in close;
     * positions are ordered by their m_45588_() long value.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("chaos_lobby", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * Keyed weakly by server so state for a discarded server can be collected; stopping also
     * removes the server from all three maps explicitly.
     */
    private static final Map<MinecraftServer, Builder> BUILDERS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Set<UUID>> WAITING = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, LobbyArrival>> ARRIVALS = new WeakHashMap<>();

    private ChaosLobby() {}

    public static boolean isLobby(Level level) {
        return level.m_46472_().equals(DIMENSION);
    }

    public static boolean ready(MinecraftServer server) {
        ServerLevel lobby = server.m_129880_(DIMENSION);
        // Version 1 or higher means a full plaza build has finished at least once; a missing lobby
        // level counts as not ready.
        return lobby != null && data(lobby).version >= 1;
    }

    public static boolean gamesReady(MinecraftServer server) {
        ServerLevel lobby = server.m_129880_(DIMENSION);
        // Only the current version, 4, passes, and data() clamps stored values so none can exceed
        // it.
        return lobby != null && data(lobby).version >= PlazaData.CURRENT;
    }

    public static boolean requestEntry(ServerPlayer player) {
        RoundManager rounds = SolleVanMod.rounds();
        // Refuses fake players, a missing round manager, an active round, a player with a
        // recovery, a missing lobby level and players failing the m_6084_() or m_5833_() checks;
        // otherwise the UUID is queued for the next tick, and repeated requests collapse into one
        // set entry.
        if (player instanceof FakePlayer || rounds == null
                || rounds.hasActiveRound() || rounds.hasRecovery(player)
                || player.m_20194_().m_129880_(DIMENSION) == null || !player.m_6084_() || player.m_5833_()) return false;
        WAITING.computeIfAbsent(player.m_20194_(), server -> new HashSet<>()).add(player.m_20148_());
        return true;
    }

    public static boolean hasPendingArrivals(MinecraftServer server) {
        Map<UUID, LobbyArrival> map = ARRIVALS.getOrDefault(server, Map.of());
        // Entries whose player can no longer be found are ignored, so a stale arrival not yet
        // pruned by the tick loop does not count.
        for (UUID id : map.keySet()) if (server.m_6846_().m_11259_(id) != null) return true;
        return false;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Every login queues an entry request, and a refused request is dropped without a message.
        if (event.getEntity() instanceof ServerPlayer player) requestEntry(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Set<UUID> waiting = WAITING.get(server);
        if (waiting != null) waiting.remove(player.m_20148_());
        Map<UUID, LobbyArrival> arrivals = ARRIVALS.get(server);
        if (arrivals == null) return;
        LobbyArrival arrival = arrivals.remove(player.m_20148_());
        // Closing here releases the arrival at once instead of waiting for the tick loop to notice
        // the missing player.
        if (arrival != null) arrival.close();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel lobby = server.m_129880_(DIMENSION);
        if (lobby == null || SolleVanMod.rounds() == null) return;
        if (SolleVanMod.rounds().hasActiveRound()) {
            // An active round drops queued requests and releases the builder's tickets; the
            // builder stays in BUILDERS with its progress, and its next tick re-adds the ticket
            // for its current chunk.
            WAITING.remove(server);
            Builder closing = BUILDERS.get(server);
            if (closing != null) closing.close();
        }
        int version = data(lobby).version;
        // Before the first full build nobody can arrive: the builder only advances while someone
        // is queued, and the return leaves queued requests waiting until the version reaches 1.
        if (version < 1) {
            if (!WAITING.getOrDefault(server, Set.of()).isEmpty()) {
                BUILDERS.computeIfAbsent(server, ignored -> new Builder(lobby, false)).tick();
            }
            return;
        }
        // Upgrade an outdated plaza only while players are in it and no round is running.
        if (version < PlazaData.CURRENT && !lobby.m_6907_().isEmpty()
                && !SolleVanMod.rounds().hasActiveRound()) {
            // With CURRENT and FULL_REBUILD_FROM both 4, any stored version from 1 to 3 gives full
            // = true, so the builder redraws the whole plaza with clearing on; computeIfAbsent
            // reuses an existing builder, whose own flags then apply.
            boolean full = version < PlazaData.FULL_REBUILD_FROM;
            BUILDERS.computeIfAbsent(server, ignored -> new Builder(lobby, !full, full)).tick();
        }
        // Recheck the round state before starting an arrival; it may have changed
        // since the player asked to enter.
        for (UUID id : List.copyOf(WAITING.getOrDefault(server, Set.of()))) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // Looping over a copy lets entries be removed, and WAITING.get(server) is non-null
            // whenever the copy has entries; an arrival already running for the same UUID is kept,
            // not restarted.
            WAITING.get(server).remove(id);
            if (player != null && !SolleVanMod.rounds().hasActiveRound() && !SolleVanMod.rounds().hasRecovery(player)) {
                ARRIVALS.computeIfAbsent(server, key -> new HashMap<>())
                        .computeIfAbsent(id, key -> new LobbyArrival(lobby, SPAWN));
            }
        }
        Map<UUID, LobbyArrival> arrivals = ARRIVALS.getOrDefault(server, Map.of());
        // A copy of the keys is iterated because entries are removed inside the loop; tick
        // returning true ends the arrival with the hotbar given, while a non-null failure ends it
        // with a message and leaves the retry to /lobby.
        for (UUID id : List.copyOf(arrivals.keySet())) {
            LobbyArrival arrival = arrivals.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) { arrival.close(); arrivals.remove(id); continue; }
            if (arrival.tick(player)) {
                arrivals.remove(id);
                LobbyHotbarService.ensure(player);
                player.m_5661_(Component.m_237113_("CRYSTAL PLAZA \u2022 Right Shift: menu"), true);
            } else if (arrival.failure() != null) {
                arrivals.remove(id);
                player.m_213846_(Component.m_237113_(
                        "Lobby arrival paused: " + arrival.failure() + " Use /lobby to retry."));
            }
        }
        // The hotbar is re-ensured for everyone in the lobby whenever m_129921_() is a multiple of
        // LobbyHotbar.REFRESH_TICKS; the podium board has its own period and refreshes only while
        // the lobby has players.
        if (server.m_129921_() % LobbyHotbar.REFRESH_TICKS == 0) for (ServerPlayer player : lobby.m_6907_()) {
            LobbyHotbarService.ensure(player);
        }
        if (server.m_129921_() % LobbyPodiumBoard.REFRESH_TICKS == 0 && !lobby.m_6907_().isEmpty()) LobbyPodiumBoard.refresh(lobby);
        for (ServerPlayer player : lobby.m_6907_()) {
            player.f_19789_ = 0.0F;
            player.m_20095_();
            player.m_36324_().m_38705_(20);
            player.m_36324_().m_38717_(6.0F);
            // Bring back players who drop below the plaza or leave its footprint.
            if (player.m_20186_() < 95.0 || Math.abs(player.m_20185_()) > 49.0
                    || Math.abs(player.m_20189_()) > 49.0)
                player.m_8999_(lobby, 0.5, 100.0, 0.5, player.m_146908_(), 0.0F);
            // This sits inside the player loop, so on every 40th count one particle burst above
            // the centre at y 107 is sent per player present.
            if (server.m_129921_() % 40 == 0) lobby.m_8767_(ParticleTypes.f_123810_, 0.0, 107.0, 0.0, 3, 2.0, 1.0, 2.0, 0.02);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("lobby").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            // A refusal returns 0 with an error; success only means the request was queued, as the
            // arrival starts on a later tick.
            if (!requestEntry(player)) {
                context.getSource().m_81352_(Component.m_237113_("Return to the lobby after the round finishes."));
                return 0;
            }
            context.getSource().m_288197_(() -> Component.m_237113_(
                    "Preparing your safe arrival at Crystal Plaza..."), false);
            return 1;
        }));
    }

    @SubscribeEvent public static void damage(LivingAttackEvent event) {
        // Cancels every attack on any living entity in the lobby, player or not.
        if (isLobby(event.getEntity().m_9236_())) event.setCanceled(true);
    }

    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent event) {
        // Only players passing m_7500_() may break blocks here.
        if (event.getLevel() instanceof Level level && isLobby(level) && !event.getPlayer().m_7500_()) event.setCanceled(true);
    }

    @SubscribeEvent public static void placing(BlockEvent.EntityPlaceEvent event) {
        // Placement by anything other than a ServerPlayer, and by players failing m_7500_(), is
        // cancelled.
        if (event.getLevel() instanceof Level level && isLobby(level)
                && (!(event.getEntity() instanceof ServerPlayer player) || !player.m_7500_()))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!isLobby(event.getLevel())) return;
        // Hotbar buttons are handled first and always cancel the click, even for players who could
        // otherwise use blocks.
        if (event.getEntity() instanceof ServerPlayer player && LobbyHotbarService.use(player, event.getItemStack())) {
            event.setCanceled(true); return;
        }
        if (!event.getEntity().m_7500_()) event.setCanceled(true);
    }

    @SubscribeEvent public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (!isLobby(event.getLevel())) return;
        if (event.getEntity() instanceof ServerPlayer player && LobbyHotbarService.use(player, event.getItemStack())) {
            event.setCanceled(true); return;
        }
        // Apart from buttons, only players passing m_7500_() may use items, with the welcome guide
        // allowed for everyone.
        if (!event.getEntity().m_7500_() && !WelcomeGuide.isGuide(event.getItemStack()))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void drop(ItemTossEvent event) {
        if (!isLobby(event.getPlayer().m_9236_())) return;
        // Any other item may be tossed freely.
        if (!LobbyHotbarService.isButton(event.getEntity().m_32055_())) return;
        // Hotbar buttons cannot be dropped; restore them and resync the inventory.
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer player) {
            LobbyHotbarService.ensure(player);
            player.f_36096_.m_38946_();
        }
    }

    @SubscribeEvent public static void ignite(BlockEvent.FluidPlaceBlockEvent event) {
        // Round dimensions are covered as well as the lobby: when a fluid would place a block in
        // the BlockTags.f_13076_ tag, the original state is kept and the event cancelled.
        if (event.getLevel() instanceof Level level
                && (isLobby(level) || RoundManager.isRoundDimension(level.m_46472_()))
                && event.getNewState().m_204336_(BlockTags.f_13076_)) {
            event.setNewState(event.getOriginalState());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent public static void explosion(ExplosionEvent.Start event) {
        if (isLobby(event.getLevel() )) event.setCanceled(true);
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Builder tickets are released before the maps are dropped, and every open arrival is
        // closed.
        Builder builder = BUILDERS.remove(event.getServer());
        if (builder != null) builder.close();
        WAITING.remove(event.getServer());
        Map<UUID, LobbyArrival> arrivals = ARRIVALS.remove(event.getServer());
        if (arrivals != null) arrivals.values().forEach(LobbyArrival::close);
    }

    private static PlazaData data(ServerLevel lobby) {
        return lobby.m_8895_().m_164861_(tag -> {
            PlazaData loaded = new PlazaData();
            // Clamps the stored version into 0..CURRENT, so a saved 7 reads as 4 and a saved -2 as
            // 0; an instance made by PlazaData::new starts at version 0.
            loaded.version = Math.max(0, Math.min(PlazaData.CURRENT, tag.m_128451_("version")));
            return loaded;
        }, PlazaData::new, "sollevan_plaza");
    }

    private static final class PlazaData extends SavedData {
        /**
         * CURRENT is both the version a finished build writes and the upper bound for loaded
         * values; an upgrade redraws everything for versions below FULL_REBUILD_FROM.
         */
        static final int CURRENT = 4;
        static final int FULL_REBUILD_FROM = 4;
        int version;

        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("version", version); return tag;
        }
    }

    /**
     * Works through 36 chunks, x and z each from -3 to 2, one chunk at a time over many ticks,
     * writing plaza cells into layers 96 to 114; chunk indexes the current chunk, cursor the next
     * cell in it, and held the chunks given a ticket, all kept until close.
     */
    private static final class Builder {
        final ServerLevel level;
        final boolean gamesOnly, clearing;
        final List<ChunkPos> chunks = new ArrayList<>();
        final Set<ChunkPos> held = new HashSet<>();
        int chunk, cursor;
        Builder(ServerLevel level, boolean gamesOnly) { this(level, gamesOnly, false); }
        Builder(ServerLevel level, boolean gamesOnly, boolean clearing) {
            this.level = level; this.gamesOnly = gamesOnly; this.clearing = clearing;
            for (int x = -3; x <= 2; x++) for (int z = -3; z <= 2; z++) chunks.add(new ChunkPos(x, z));
        }
        void tick() {
            // After the last chunk the next tick stores version CURRENT, calls m_77762_() on the
            // data, releases every ticket and removes this builder, so ready and gamesReady turn
            // true.
            if (chunk >= chunks.size()) {
                PlazaData data = data(level);
                data.version = PlazaData.CURRENT;
                data.m_77762_();
                close(); BUILDERS.remove(level.m_7654_());
                return;
            }
            ChunkPos position = chunks.get(chunk);
            // The first tick on a chunk only adds its ticket and returns; later ticks wait until
            // the m_7131_ lookup is non-null before writing.
            if (held.add(position)) {
                level.m_7726_().m_8387_(TICKET, position, 0, position); return;
            }
            if (level.m_7726_().m_7131_(position.f_45578_, position.f_45579_) == null) return;
            int placed = 0, scanned = 0;
            // Each tick writes at most 384 blocks and looks at 1536 cells at most, so the 4864
            // cells of a chunk, 16 by 16 by 19, take at least four writing ticks; cursor % 16
            // gives the x offset, cursor / 16 % 16 the z offset and cursor / 256 the layer, so
            // cursor 300 gives offsets 12 and 2 at y 97.
            while (cursor < 16 * 16 * 19 && placed < 384 && scanned++ < 1536) {
                int x = position.m_45604_() + cursor % 16, z = position.m_45605_() + cursor / 16 % 16,
                        y = 96 + cursor / 256; cursor++;
                BlockState state = gamesOnly ? LobbyGames.cell(x, y, z) : ChaosLobby.cell(x, y, z);
                // Null cells are left alone; a state passing m_60795_() is skipped unless clearing
                // is on and the block now there fails m_60795_(), so only clearing passes write
                // such states over existing blocks.
                if (state == null || (state.m_60795_() && (!clearing || level.m_8055_(new BlockPos(x, y, z)).m_60795_()))) continue;
                level.m_7731_(new BlockPos(x, y, z), state, 2 ); placed++;
            }
            // cursor reaches 4864 only when the loop ran to the chunk's end; a tick cut short by
            // either cap resumes from the same cursor.
            if (cursor == 16 * 16 * 19) { cursor = 0; chunk++; }
        }
        void close() {
            for (ChunkPos position : held) {
                level.m_7726_().m_8438_(TICKET, position, 0, position);
            }
            held.clear();
        }
    }

    /**
     * Delegates to CrystalPlaza for the layout the builder writes when gamesOnly is false.
     */
    public static BlockState cell(int x, int y, int z) {
        return CrystalPlaza.cell(x, y, z);
    }
}
