/*
 * Keeps one party service per server, joining a map vote, a favorites library and the round
 * manager for chat commands and channel calls. Each public action first passes the require checks
 * (server thread, same connected player, host rights, editable host settings) before touching the
 * vote or favorites. beginVote builds a ballot from two freshly generated layouts, up to two
 * favorites that fit the group and a random option. The end-of-tick handler then finishes the vote
 * once its deadline passes and applies the winner to the round manager. If the favorites file
 * cannot be opened, an in-memory store stands in and storageError blocks favorite changes.
 */
package dev.sollevan.arena;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import dev.sollevan.SolleVanMod;
import dev.sollevan.network.PartyActivitiesChannel;
import dev.sollevan.network.RoundDashboardChannel;
import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.ArenaLayout;
import dev.sollevan.round.RoundManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class ArenaPartyService {
    /**
     * Keyed weakly by server, so an entry does not keep a stopped server reachable; stopped also
     * removes it explicitly. The map has no locking, which is why get insists on the server thread
     * check.
     */
    private static final Map<MinecraftServer, ArenaPartyService> SERVICES = new WeakHashMap<>();
    private final MinecraftServer server;
    private final ArenaFavoritesStore favorites;
    /**
     * Non-null only when the file store failed to open; requireStorage then refuses favorite,
     * remove and select actions, and status() shows this text in place of the normal status.
     */
    private final String storageError;
    private final MapVoteService vote = new MapVoteService();
    private final Random random = new Random();
    /**
     * Raised once per beginVote so cast can reject a choice made against an earlier ballot.
     */
    private long voteId;
    private String status = "";

    private ArenaPartyService(MinecraftServer server) {
        this.server = server;
        ArenaFavoritesStore loaded;
        String error = null;
        try {
            loaded = ArenaFavoritesStore.open(server.m_129843_(LevelResource.f_78182_)
                    .resolve("sollevan/arena-favorites.json"));
        } catch (IOException | RuntimeException failure) {
            // Falling back keeps the service usable for voting and watching even when favorites
            // cannot be read.
            loaded = ArenaFavoritesStore.inMemory();
            error = "Favorite library could not be opened. Ask the host to check the server log.";
            LogUtils.getLogger().error("Battlefield favorites could not be loaded; saved favorites will not be overwritten.", failure);
        }
        this.favorites = loaded;
        this.storageError = error;
    }

    /**
     * The first call for a server constructs the service, which opens the favorites file; a null
     * server or a failed m_18695_ check throws instead.
     */
    public static ArenaPartyService get(MinecraftServer server) {
        if (server == null || !server.m_18695_())
            throw new IllegalStateException("Battlefield services require the server thread.");
        return SERVICES.computeIfAbsent(server, ArenaPartyService::new);
    }

    public boolean voteBlocking() {
        return vote.active();
    }

    public long voteId() {
        return voteId;
    }

    public MapVoteService.Snapshot voteSnapshot() {
        return vote.snapshot(server.m_129921_());
    }

    public List<ArenaFavoritesStore.Entry> favorites() {
        return favorites.entries();
    }

    public String status() {
        return storageError == null ? status : storageError;
    }

    public void beginVote(ServerPlayer host) {
        requireHost(host);
        requireIdle();
        var manager = manager();
        var players = server.m_6846_().m_11314_();
        // Same 1–64 bound that MapVoteService.start enforces, checked here before any layouts are
        // generated.
        if (players.isEmpty() || players.size() > 64)
            throw new IllegalStateException("Voting needs between one and 64 online players.");
        // Join order is kept by the LinkedHashMap: the map is handed to every generated layout,
        // and its key set becomes the set of eligible voters.
        var ids = new LinkedHashMap<UUID, Integer>();
        for (int i = 0; i < players.size(); i++) ids.put(players.get(i).m_20148_(), i);
        // Radius is taken from the host setting and the player count through ArenaLayout, so the
        // fresh layouts are sized for this group.
        int radius = ArenaLayout.requiredRadius(manager.hostSettings().arenaRadius(), players.size());
        var options = new ArrayList<MapVoteService.Option>();
        // Two random seeds give two generated options with the IDs fresh_0 and fresh_1.
        for (int i = 0; i < 2; i++) {
            var generated = new ArenaLayout(ArenaKind.GENERATED, random.nextLong(), ids, radius).blueprint();
            options.add(new MapVoteService.Option("fresh_" + i, generated.title(), generated));
        }
        // Favorites that are too small are dropped here, since start would reject the whole ballot
        // otherwise; the rest are ranked by star count, high to low, then by name. Example: A and
        // B with 3 stars and C with 5 give C, then A.
        favorites.entries().stream()
                .filter(entry -> entry.blueprint().capacity() >= players.size())
                .sorted(Comparator.comparingInt((ArenaFavoritesStore.Entry entry) ->
                        entry.starredBy().size()).reversed().thenComparing(ArenaFavoritesStore.Entry::name))
                .limit(2)
                .forEach(entry -> options.add(new MapVoteService.Option(entry.id(), entry.name(), entry.blueprint())));
        // A null blueprint marks the random option, so the ballot has three to five entries.
        options.add(new MapVoteService.Option("random", "Surprise me", null));
        // 600 ticks is the 30 seconds the status line promises, at the 20 ticks per second implied
        // by start's 20–2400 range.
        vote.start(options, ids.keySet(), server.m_129921_(), 600);
        // addExact throws rather than wrapping around to an identifier an older ballot may still
        // hold.
        voteId = Math.addExact(voteId, 1L);
        status = "Map vote open for 30 seconds. Each player gets one vote; you can change yours.";
        announce(status, true);
    }

    public void cancelVote(ServerPlayer host) {
        requireHost(host);
        requireIdle();
        vote.cancel();
        status = "Map vote canceled.";
    }

    /**
     * expectedVoteId guards against a stale ballot; the chat command passes the current id, so
     * only other callers can fail this check.
     */
    public void cast(ServerPlayer player, String option, long expectedVoteId) {
        requirePlayer(player);
        requireIdle();
        if (expectedVoteId != voteId)
            throw new IllegalStateException("That vote has changed. Choose again on the current ballot.");
        vote.cast(player.m_20148_(), option, server.m_129921_());
    }

    /**
     * Answers without throwing: false when storage failed, when no round has finished, when the
     * player did not take part, or when they already starred that blueprint.
     */
    public boolean canFavorite(ServerPlayer player) {
        var manager = manager();
        var last = manager.lastBlueprint();
        return storageError == null && last != null && manager.lastBlueprintParticipants().contains(player.m_20148_())
                && (favorites.find(last.id()) == null || !favorites.find(last.id()).starredBy().contains(player.m_20148_()));
    }

    /**
     * expectedRecipe must match the latest blueprint id, so a player acting on an outdated view
     * cannot star a different map than the one shown.
     */
    public String favoriteLast(ServerPlayer player, String expectedRecipe) throws IOException {
        requirePlayer(player);
        requireStorage();
        var manager = manager();
        var last = manager.lastBlueprint();
        if (last == null || !manager.lastBlueprintParticipants().contains(player.m_20148_()))
            throw new IllegalStateException("Finish a round on a custom battlefield to favorite the map you played.");
        if (!last.id().equals(expectedRecipe))
            throw new IllegalStateException("The latest completed battlefield changed. Refresh before saving it.");
        favorites.favorite(player.m_20148_(), last, last.title());
        return "Saved " + last.title() + ". Its original layout is ready to replay.";
    }

    public void removeFavorite(ServerPlayer player, String id) throws IOException {
        requirePlayer(player);
        requireStorage();
        if (!favorites.remove(player.m_20148_(), id))
            throw new IllegalStateException("That map is not in your favorites.");
    }

    /**
     * Selecting is refused while a vote is open, so a running vote cannot later override the
     * host's choice without notice.
     */
    public void selectFavorite(ServerPlayer host, String id) {
        requireHost(host);
        requireIdle();
        requireStorage();
        if (vote.active())
            throw new IllegalStateException("Finish or cancel the open vote before selecting a favorite.");
        var selected = favorites.find(id);
        if (selected == null) throw new IllegalArgumentException("That saved battlefield no longer exists.");
        manager().selectArenaBlueprint(selected.blueprint());
        status = "Next battlefield: " + selected.name() + ".";
    }

    public boolean watch(ServerPlayer player, UUID target) {
        requirePlayer(player);
        return manager().spectateTarget(player, target);
    }

    /**
     * Runs once per server tick from the static handler; it does nothing unless a vote is open.
     */
    private void tick() {
        if (!vote.active()) return;
        // A round that started during voting makes the ballot moot, so the vote is dropped without
        // a winner.
        if (manager().hasActiveRound()) {
            vote.cancel();
            return;
        }
        if (!vote.ready(server.m_129921_())) return;
        // finish already clears active, so when applying the winner fails the vote stays closed
        // and the message asks for a new one.
        var winner = vote.finish(server.m_129921_(), random);
        try {
            manager().selectArenaBlueprint(winner.blueprint());
            // The random option passes its null blueprint to the manager and also sets the host's
            // arena setting to random.
            if (winner.random())
                manager().updateHostSettings(manager().hostSettings().withValue("arena", "random"));
            status = "Map vote winner: " + winner.label() + ". The host can start when everyone is ready.";
            announce(status, false);
        } catch (IOException | RuntimeException error) {
            LogUtils.getLogger().error("The map vote winner {} could not be applied.", winner.label(), error);
            status = "The winning map could not be applied" + (error.getMessage() == null ? "." : ": " + error.getMessage())
                    + " Start a new vote before playing.";
            announce(status, true);
        }
    }

    private void requireStorage() {
        if (storageError != null) throw new IllegalStateException(storageError);
    }
    private RoundManager manager() {
        var manager = SolleVanMod.rounds();
        if (manager == null) throw new IllegalStateException("Round controls are still starting.");
        return manager;
    }
    /**
     * Delegates to the round manager, which throws when host settings cannot be changed right now.
     */
    private void requireIdle() { manager().requireHostSettingsEditable(); }
    /**
     * The player must be on this server and be the same object m_11259_ returns for its UUID,
     * which rejects a ServerPlayer kept from before a reconnect.
     */
    private void requirePlayer(ServerPlayer player) {
        if (!server.m_18695_() || player.m_20194_() != server
                || server.m_6846_().m_11259_(player.m_20148_()) != player)
            throw new IllegalStateException("Reconnect before using party controls.");
    }
    private void requireHost(ServerPlayer player) {
        requirePlayer(player);
        if (!RoundDashboardChannel.canHost(player))
            throw new IllegalStateException("Only the world owner or a server operator can manage map votes and selections.");
    }
    /**
     * With openLink the message gains a clickable suffix that runs /chaos maps for the reader.
     */
    private void announce(String text, boolean openLink) {
        Component message = Component.m_237113_("[Crystal Chaos] " + text);
        if (openLink) message = Component.m_237113_("[Crystal Chaos] " + text + " [OPEN MAPS]")
                .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/chaos maps")));
        server.m_6846_().m_240416_(message, false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase and only servers that already have a service are ticked, so ticks
        // never create one; rounds() must also be ready.
        if (event.phase == TickEvent.Phase.END && SERVICES.containsKey(event.getServer())
                && SolleVanMod.rounds() != null) SERVICES.get(event.getServer()).tick();
    }
    @SubscribeEvent public static void stopped(ServerStoppingEvent event) { SERVICES.remove(event.getServer()); }
    /**
     * Registers /chaos with maps, watch, favorite and vote; vote alone opens the maps screen,
     * while begin, cancel or one word as an option ID act directly.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var vote = Commands.m_82127_("vote").executes(context -> PartyActivitiesChannel.open(context.getSource().m_81375_(), false));
        vote.then(Commands.m_82127_("begin").executes(context -> command(context.getSource().m_81375_(), "begin", "")));
        vote.then(Commands.m_82127_("cancel").executes(context -> command(context.getSource().m_81375_(), "cancel", "")));
        vote.then(Commands.m_82129_("option", StringArgumentType.word())
                .executes(context -> command(context.getSource().m_81375_(), "vote",
                        StringArgumentType.getString(context, "option"))));
        event.getDispatcher().register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("maps").executes(context -> PartyActivitiesChannel.open(context.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("watch").executes(context -> PartyActivitiesChannel.open(context.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("favorite").executes(context -> command(context.getSource().m_81375_(), "favorite", "")))
                .then(vote));
    }
    /**
     * Returns 1 on success and 0 on failure; every IOException or runtime error is reported to the
     * player as a chat message instead of escaping the command.
     */
    private static int command(ServerPlayer player, String action, String value) {
        try {
            var service = ArenaPartyService.get(player.m_20194_());
            switch (action) {
                case "begin" -> service.beginVote(player);
                case "cancel" -> service.cancelVote(player);
                case "vote" -> service.cast(player, value, service.voteId());
                case "favorite" -> {
                    // Passing the current blueprint id means the staleness check in favoriteLast
                    // passes here; an empty string is used when no round has finished.
                    var last = service.manager().lastBlueprint();
                    player.m_213846_(Component.m_237113_(
                            service.favoriteLast(player, last == null ? "" : last.id())));
                }
                default -> throw new IllegalArgumentException("Unknown party action.");
            }
            return 1;
        } catch (IOException | RuntimeException error) {
            player.m_213846_(Component.m_237113_(error.getMessage() == null
                    ? "Party action could not be completed." : error.getMessage()));
            return 0;
        }
    }
}
