/*
 * Carries a party control panel between client and server over a Forge simple channel. The client
 * sends page requests and actions; the server applies actions through the arena party service and
 * answers each one with a full State snapshot. The server can also tell a client to open the panel
 * screen. register must run before any send, and both sides must add the four messages under the
 * same indices. Every decoder checks sizes, counts and that the buffer is fully consumed, the
 * record constructors repeat the range checks on both sides, and server-bound packets pass a
 * per-player rate limit kept per server instance.
 */
package dev.sollevan.network;

import dev.sollevan.SolleVanMod;
import dev.sollevan.arena.ArenaBlueprint;
import dev.sollevan.arena.ArenaFavoritesStore;
import dev.sollevan.arena.ArenaPartyService;
import dev.sollevan.arena.MapVoteService;
import dev.sollevan.client.PartyActivitiesScreen;
import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.ArenaLayout;
import dev.sollevan.round.RoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class PartyActivitiesChannel {
    /**
     * Favorites shown per page; the same number caps the favorites a State may hold, both when it
     * is built and when it is decoded.
     */
    public static final int PAGE_SIZE = 4;

    private static final String VERSION = "1";
    /**
     * acceptMissingOr lets a peer that lacks this channel still connect, which is why every send
     * first checks isRemotePresent.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sollevan", "party_activities"),
            () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION),
            NetworkRegistry.acceptMissingOr(VERSION));
    /**
     * Rate-limit windows per server and then per player UUID; weak keys let a whole server's table
     * go once that server object is unreachable, while logout and stopping remove entries sooner.
     */
    private static final Map<MinecraftServer, Map<UUID, Window>> WINDOWS = new WeakHashMap<>();
    /**
     * Guards register so the four messages are added only once even if it is called again.
     */
    private static boolean registered;
    /**
     * Connection the client listener belongs to; State replies that arrive on any other connection
     * are not delivered.
     */
    private static Connection clientConnection;
    private static Consumer<State> clientListener;

    private PartyActivitiesChannel() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The indices 0 to 3 identify each message on the wire, so both ends must register them in
        // this same way.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {
                    buffer.m_130130_(packet.id);
                    buffer.m_130130_(packet.page);
                })
                .decoder(buffer -> {
                    int id = buffer.m_130242_();
                    int page = buffer.m_130242_();
                    // Bad ids or pages outside 0 to 31 fail during decoding, before any handler
                    // runs, and exhausted rejects trailing bytes.
                    validId(id);
                    validPage(page);
                    exhausted(buffer);
                    return new Request(id, page);
                })
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // Calling admit counts toward the limit; a request over the limit gets no
                    // reply at all.
                    if (player != null && admit(player)) {
                        // A Request changes nothing: it only answers with a snapshot, and its
                        // empty feedback makes snapshot show the party status instead.
                        send(player, snapshot(player, packet.id, packet.page, "", true));
                    }
                })
                .add();
        CHANNEL.messageBuilder(Action.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PartyActivitiesChannel::encodeAction)
                .decoder(PartyActivitiesChannel::decodeAction)
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null && admit(player)) {
                        send(player, execute(player, packet));
                    }
                })
                .add();
        CHANNEL.messageBuilder(State.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PartyActivitiesChannel::encodeState)
                .decoder(PartyActivitiesChannel::decodeState)
                .consumerMainThread((packet, context) -> {
                    Consumer<State> listener = clientListener;
                    // Comparing with the packet's network manager drops replies from an earlier
                    // connection after the listener was moved to a new one.
                    if (listener != null && clientConnection == context.get().getNetworkManager()) {
                        listener.accept(packet);
                    }
                })
                .add();
        CHANNEL.messageBuilder(Open.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> buffer.writeBoolean(packet.watch))
                .decoder(buffer -> {
                    boolean watch = buffer.readBoolean();
                    exhausted(buffer);
                    return new Open(watch);
                })
                .consumerMainThread((packet, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> () -> PartyActivitiesScreen.open(null, packet.watch)))
                .add();
    }

    public static int open(ServerPlayer player, boolean watch) {
        // Sends Open only when the player's client has this channel, otherwise explains in chat;
        // the result is 1 when sent and 0 when not.
        if (player.f_8906_ != null && isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.sendTo(new Open(watch), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            return 1;
        }
        player.m_213846_(Component.m_237113_(
                "Install the updated Crystal Chaos pack to use map voting and spectator controls."));
        return 0;
    }

    public static void setClientListener(Connection connection, Consumer<State> listener) {
        // Both arguments must be non-null, so clearClientListener is the only way to remove the
        // listener.
        clientConnection = Objects.requireNonNull(connection);
        clientListener = Objects.requireNonNull(listener);
    }

    public static void clearClientListener() {
        clientConnection = null;
        clientListener = null;
    }

    public static boolean isRemotePresent(Connection connection) {
        return registered && connection != null && CHANNEL.isRemotePresent(connection);
    }

    public static boolean requestState(int requestId, int page) {
        // Invalid arguments throw here instead of returning false; false means only that no
        // listener is set or the other side lacks the channel.
        validId(requestId);
        validPage(page);
        Connection connection = clientConnection;
        if (clientListener == null || !isRemotePresent(connection)) {
            return false;
        }
        CHANNEL.sendTo(new Request(requestId, page), connection, NetworkDirection.PLAY_TO_SERVER);
        return true;
    }

    /**
     * The Action was already validated by its own constructor, so it is sent as given.
     */
    public static boolean sendAction(Action action) {
        Connection connection = clientConnection;
        if (clientListener == null || !isRemotePresent(connection)) {
            return false;
        }
        CHANNEL.sendTo(action, connection, NetworkDirection.PLAY_TO_SERVER);
        return true;
    }

    private static void send(ServerPlayer player, State state) {
        if (player.f_8906_ != null && isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.sendTo(state, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    public static State execute(ServerPlayer player, Action action) {
        MinecraftServer server = player.m_20194_();
        // Party state is only touched on the server thread; the consumerMainThread handlers meet
        // this, and other callers must too.
        if (server == null || !server.m_18695_()) {
            throw new IllegalStateException("Party actions require the server thread.");
        }
        // Reject player objects that are no longer the one registered in the server's player list.
        if (server.m_6846_().m_11259_(player.m_20148_()) != player) {
            // Still answers with a snapshot, but marked as failed so the client can show the
            // message.
            return snapshot(player, action.requestId, action.page,
                    "Reconnect before using party controls.", false);
        }
        // Any exception from the checks or the party service becomes the reply's feedback with
        // success false, so the client always gets a State back.
        try {
            ArenaPartyService party = ArenaPartyService.get(server);
            String feedback;
            switch (action.kind) {
                case BEGIN_VOTE -> {
                    emptyValue(action);
                    party.beginVote(player);
                    feedback = "Voting is open for 30 seconds.";
                }
                case CANCEL_VOTE -> {
                    emptyValue(action);
                    // The client must name the vote it saw: if it saw vote 4 but vote 5 has since
                    // started, the cancel fails instead of ending vote 5.
                    if (action.expectedVoteId != party.voteId()) {
                        throw new IllegalStateException("The vote changed. Review the current ballot before canceling it.");
                    }
                    party.cancelVote(player);
                    feedback = "Vote canceled.";
                }
                case CAST -> {
                    party.cast(player, action.value, action.expectedVoteId);
                    feedback = "Your vote was counted. You can change it until the countdown ends.";
                }
                case FAVORITE_LAST -> feedback = party.favoriteLast(player, action.value);
                case UNFAVORITE -> {
                    party.removeFavorite(player, action.value);
                    feedback = "Removed your star. Other players' favorites are kept.";
                }
                case SELECT -> {
                    party.selectFavorite(player, action.value);
                    feedback = "Saved battlefield selected for the next round.";
                }
                case WATCH -> {
                    // value already passed the Action pattern; text that is not a UUID makes
                    // UUID.fromString throw, which the catch below turns into feedback.
                    if (!party.watch(player, UUID.fromString(action.value))) {
                        throw new IllegalStateException("That player is no longer available to spectate.");
                    }
                    feedback = "Finding a safe viewing position near that player.";
                }
                default -> throw new IllegalArgumentException("Unknown party action.");
            }
            return snapshot(player, action.requestId, action.page, feedback, true);
        } catch (Exception error) {
            // Exceptions without a message get generic text, and clip keeps the text inside the
            // 256-character State limit.
            String message = error.getMessage() == null
                    ? "That party action could not be completed."
                    : error.getMessage();
            return snapshot(player, action.requestId, action.page, clip(message), false);
        }
    }

    public static State snapshot(ServerPlayer player, int requestId, int requestedPage,
            String feedback, boolean success) {
        RoundManager manager = SolleVanMod.rounds();
        MinecraftServer server = player.m_20194_();
        // Without a round manager or server the panel is reported unavailable; favoritePages is 1
        // because the State constructor requires at least one page.
        if (manager == null || server == null) {
            return new State(requestId, false, false, false, false, false, "", "", 0, false, 0, "",
                    List.of(), List.of(), 0, 1, List.of(),
                    clip(feedback), false);
        }
        ArenaPartyService party = ArenaPartyService.get(server);
        MapVoteService.Snapshot vote = party.voteSnapshot();
        List<ArenaFavoritesStore.Entry> saved = party.favorites();
        // Ceiling division: 9 saved favorites give (9 + 3) / 4 = 3 pages, and 0 favorites still
        // give 1 page.
        int pageCount = Math.max(1, (saved.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the page into range: with 3 pages, a request for page 5 becomes page 2, which
        // then skips 8 entries and shows the last one.
        int page = Math.min(Math.max(0, requestedPage), pageCount - 1);
        List<FavoriteView> favorites = saved.stream()
                .skip((long) page * PAGE_SIZE)
                .limit(PAGE_SIZE)
                .map(entry -> new FavoriteView(
                        entry.id(), entry.name(), entry.blueprint(), entry.starredBy().size(),
                        entry.starredBy().contains(player.m_20148_())))
                .toList();
        List<VoteView> options = vote.options().stream()
                .map(option -> new VoteView(option.id(), option.label(), option.blueprint(),
                        vote.counts().getOrDefault(option.id(), 0)))
                .toList();
        // The limit of 64 targets matches the State cap and the decoder's count limit.
        List<TargetView> targets = manager.livingSpectatorTargets(player).stream()
                .limit(64)
                .map(target -> new TargetView(target.m_20148_(), target.m_36316_().getName()))
                .toList();
        ArenaBlueprint last = manager.lastBlueprint();
        ArenaBlueprint selected = manager.selectedBlueprint();
        // selectedTitle falls back to the title of the parsed selected arena name when no
        // blueprint is selected.
        return new State(requestId,
                true,
                RoundDashboardChannel.canHost(player),
                manager.hasActiveRound(), manager.isRoundSpectator(player), party.canFavorite(player),
                selected == null ? ArenaKind.parse(manager.selectedArena()).title() : selected.title(),
                last == null ? "" : last.id(), party.voteId(), vote.active(),
                (int) Math.min(120L, (vote.ticksRemaining() + 19L) / 20L),
                vote.ballots().getOrDefault(player.m_20148_(), ""), options, favorites, page, pageCount,
                targets, clip(feedback.isBlank() ? party.status() : feedback),
                success);
    }

    // Allows at most eight requests per player within each 20-tick window.
    private static boolean admit(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // Window start and count are kept in server ticks.
        int tick = server.m_129921_();
        Window window = WINDOWS.computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(player.m_20148_(), ignored -> new Window(tick));
        // A window opened at tick 100 counts requests through tick 119; at tick 120 the difference
        // is 20 and the count restarts, and it also restarts if the tick is lower than the stored
        // start.
        if (tick < window.tick || tick - window.tick >= 20) {
            window.tick = tick;
            window.used = 0;
        }
        // The count rises before the check, so the ninth request in a window and every later one
        // in it are refused.
        return ++window.used <= 8;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removes only the leaving player's window; other players keep their counts.
            Map<UUID, Window> windows = WINDOWS.get(player.m_20194_());
            if (windows != null) {
                windows.remove(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Drops every window for the stopping server so nothing carries over to a later server
        // instance.
        WINDOWS.remove(event.getServer());
    }

    /**
     * Field order here must match decodeAction exactly, with the same 48-character limit on value.
     */
    public static void encodeAction(Action action, FriendlyByteBuf buffer) {
        buffer.m_130130_(action.requestId);
        buffer.m_130130_(action.page);
        buffer.m_130068_(action.kind);
        buffer.m_130072_(action.value, 48);
        buffer.m_130103_(action.expectedVoteId);
    }

    public static Action decodeAction(FriendlyByteBuf buffer) {
        // Oversized packets are rejected before anything is read.
        if (buffer.readableBytes() > 256) {
            throw new IllegalArgumentException("Party action is too large.");
        }
        // Java evaluates constructor arguments left to right, so the fields are read in encoded
        // order; the Action constructor then repeats its own checks.
        Action action = new Action(buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130066_(ActionKind.class), buffer.m_130136_(48),
                buffer.m_130258_());
        exhausted(buffer);
        return action;
    }

    /**
     * Every field is written in the exact order decodeState reads it; changing one side without
     * the other corrupts the rest of the packet.
     */
    public static void encodeState(State state, FriendlyByteBuf buffer) {
        buffer.m_130130_(state.requestId);
        buffer.writeBoolean(state.available);
        buffer.writeBoolean(state.canHost);
        buffer.writeBoolean(state.activeRound);
        buffer.writeBoolean(state.spectator);
        buffer.writeBoolean(state.canFavorite);
        buffer.m_130072_(state.selectedTitle, 80);
        buffer.m_130072_(state.lastRecipeId, 48);
        buffer.m_130103_(state.voteId);
        buffer.writeBoolean(state.voteActive);
        buffer.m_130130_(state.secondsRemaining);
        buffer.m_130072_(state.myVote, 48);
        buffer.m_130130_(state.options.size());
        for (VoteView option : state.options) {
            buffer.m_130072_(option.id, 48);
            buffer.m_130072_(option.label, 64);
            writeBlueprint(buffer, option.blueprint);
            buffer.m_130130_(option.votes);
        }
        buffer.m_130130_(state.favorites.size());
        for (FavoriteView favorite : state.favorites) {
            buffer.m_130072_(favorite.id, 48);
            buffer.m_130072_(favorite.name, 48);
            writeBlueprint(buffer, favorite.blueprint);
            buffer.m_130130_(favorite.stars);
            buffer.writeBoolean(favorite.mine);
        }
        buffer.m_130130_(state.favoritePage);
        buffer.m_130130_(state.favoritePages);
        buffer.m_130130_(state.targets.size());
        for (TargetView target : state.targets) {
            buffer.m_130077_(target.id);
            buffer.m_130072_(target.name, 32);
        }
        buffer.m_130072_(state.feedback, 256);
        buffer.writeBoolean(state.success);
    }

    public static State decodeState(FriendlyByteBuf buffer) {
        // Rejects payloads over 32 KiB before reading anything.
        if (buffer.readableBytes() > 32 * 1024) {
            throw new IllegalArgumentException("Party state is too large.");
        }
        int requestId = buffer.m_130242_();
        boolean available = buffer.readBoolean();
        boolean canHost = buffer.readBoolean();
        boolean activeRound = buffer.readBoolean();
        boolean spectator = buffer.readBoolean();
        boolean canFavorite = buffer.readBoolean();
        String selectedTitle = buffer.m_130136_(80);
        String lastRecipeId = buffer.m_130136_(48);
        long voteId = buffer.m_130258_();
        boolean voteActive = buffer.readBoolean();
        int seconds = buffer.m_130242_();
        String myVote = buffer.m_130136_(48);
        List<VoteView> options = new ArrayList<>();
        // The caps of 8 options, PAGE_SIZE favorites and 64 targets match the State constructor,
        // so an oversized count fails before its loop runs.
        int count = count(buffer, 8);
        for (int i = 0; i < count; i++) {
            options.add(new VoteView(buffer.m_130136_(48), buffer.m_130136_(64), readBlueprint(buffer),
                    buffer.m_130242_()));
        }
        List<FavoriteView> favorites = new ArrayList<>();
        count = count(buffer, PAGE_SIZE);
        for (int i = 0; i < count; i++) {
            favorites.add(new FavoriteView(buffer.m_130136_(48), buffer.m_130136_(48),
                    readBlueprint(buffer), buffer.m_130242_(), buffer.readBoolean()));
        }
        int favoritePage = buffer.m_130242_();
        int favoritePages = buffer.m_130242_();
        List<TargetView> targets = new ArrayList<>();
        count = count(buffer, 64);
        for (int i = 0; i < count; i++) {
            targets.add(new TargetView(buffer.m_130259_(), buffer.m_130136_(32)));
        }
        // The last two arguments read feedback before success, which matches the encoded order
        // because arguments are evaluated left to right.
        State state = new State(requestId, available, canHost, activeRound, spectator, canFavorite,
                selectedTitle, lastRecipeId, voteId, voteActive, seconds, myVote,
                options, favorites, favoritePage, favoritePages, targets,
                buffer.m_130136_(256), buffer.readBoolean());
        exhausted(buffer);
        return state;
    }

    private static void writeBlueprint(FriendlyByteBuf buffer, ArenaBlueprint blueprint) {
        // A presence flag comes first; vote options may carry no blueprint, while FavoriteView
        // rejects a missing one.
        buffer.writeBoolean(blueprint != null);
        if (blueprint == null) {
            return;
        }
        buffer.m_130130_(blueprint.generatorVersion());
        buffer.m_130072_(blueprint.kind().id(), 32);
        buffer.writeLong(blueprint.seed());
        buffer.m_130130_(blueprint.radius());
        buffer.m_130130_(blueprint.spawnPads().size());
        for (ArenaLayout.Point pad : blueprint.spawnPads()) {
            buffer.m_130130_(pad.x());
            buffer.m_130130_(pad.y());
            buffer.m_130130_(pad.z());
        }
    }

    private static ArenaBlueprint readBlueprint(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        int version = buffer.m_130242_();
        // The kind travels as its id text and is turned back into an ArenaKind with parse.
        ArenaKind kind = ArenaKind.parse(buffer.m_130136_(32));
        long seed = buffer.readLong();
        int radius = buffer.m_130242_();
        List<ArenaLayout.Point> pads = new ArrayList<>();
        // At most 64 spawn pads are accepted, each read as three numbers in x, y, z order.
        int count = count(buffer, 64);
        for (int i = 0; i < count; i++) {
            pads.add(new ArenaLayout.Point(
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_()));
        }
        return new ArenaBlueprint(version, kind, seed, radius, pads);
    }

    private static int count(FriendlyByteBuf buffer, int maximum) {
        int count = buffer.m_130242_();
        // Negative counts are refused as well as counts above the maximum.
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Party collection is too large.");
        }
        return count;
    }

    private static void validId(int id) {
        if (id < 0) {
            throw new IllegalArgumentException("Invalid request ID.");
        }
    }

    private static void validPage(int page) {
        // Pages run from 0 to 31, which matches the limit of 32 on favoritePages in State.
        if (page < 0 || page >= 32) {
            throw new IllegalArgumentException("Invalid favorite page.");
        }
    }

    private static void bounded(String value, int maximum) {
        // Null fails as well as too-long text, so every text field checked this way must be
        // present.
        if (value == null || value.length() > maximum) {
            throw new IllegalArgumentException("Party text is too long.");
        }
    }

    private static void exhausted(FriendlyByteBuf buffer) {
        // Each decoder must consume the buffer exactly; leftover bytes mean the layout did not
        // match.
        if (buffer.readableBytes() != 0) {
            throw new IllegalArgumentException("Unexpected party payload.");
        }
    }

    private static void emptyValue(Action action) {
        // Used for action kinds that take no target, which must send an empty value.
        if (!action.value.isEmpty()) {
            throw new IllegalArgumentException("Unexpected party target.");
        }
    }

    private static String clip(String value) {
        // Cuts feedback to 256 characters, the limit enforced by the State constructor.
        return value.length() > 256 ? value.substring(0, 256) : value;
    }

    private record Request(int id, int page) {
    }

    private record Open(boolean watch) {
    }

    /**
     * Mutable start tick and count of requests for one player's current 20-tick window.
     */
    private static final class Window {
        private int tick;
        private int used;

        private Window(int tick) {
            this.tick = tick;
        }
    }

    public enum ActionKind {
        BEGIN_VOTE,
        CANCEL_VOTE,
        CAST,
        FAVORITE_LAST,
        UNFAVORITE,
        SELECT,
        WATCH,
    }

    public record Action(int requestId, int page, ActionKind kind, String value,
            long expectedVoteId) {
        public Action {
            // The same checks run when a client builds an action and when the server decodes one.
            validId(requestId);
            validPage(page);
            bounded(value, 48);
            if (kind == null || expectedVoteId < 0) {
                throw new IllegalArgumentException("Invalid party action.");
            }
            // An empty value is allowed; otherwise only letters, digits, underscores and hyphens,
            // which UUID text also satisfies at 36 characters.
            if (!value.isEmpty() && !value.matches("[a-zA-Z0-9_-]{1,48}")) {
                throw new IllegalArgumentException("Invalid party target.");
            }
        }
    }

    public record VoteView(String id, String label, ArenaBlueprint blueprint, int votes) {
        /**
         * The tally must lie from 0 to 64; the blueprint may be null here.
         */
        public VoteView {
            bounded(id, 48);
            bounded(label, 64);
            if (votes < 0 || votes > 64) {
                throw new IllegalArgumentException("Invalid vote tally.");
            }
        }
    }

    public record FavoriteView(String id, String name, ArenaBlueprint blueprint, int stars,
            boolean mine) {
        public FavoriteView {
            bounded(id, 48);
            bounded(name, 48);
            // A favorite must carry a blueprint whose id equals the favorite id and have from 1 to
            // 256 stars.
            if (blueprint == null || !blueprint.id().equals(id) || stars < 1 || stars > 256) {
                throw new IllegalArgumentException("Invalid favorite.");
            }
        }
    }

    public record TargetView(UUID id, String name) {
        public TargetView {
            // A target needs a UUID, and its name is capped at 32 characters.
            if (id == null) {
                throw new IllegalArgumentException("Missing spectator target.");
            }
            bounded(name, 32);
        }
    }

    public record State(int requestId, boolean available, boolean canHost,
            boolean activeRound, boolean spectator, boolean canFavorite,
            String selectedTitle, String lastRecipeId, long voteId, boolean voteActive,
            int secondsRemaining, String myVote,
            List<VoteView> options, List<FavoriteView> favorites, int favoritePage,
            int favoritePages,
            List<TargetView> targets, String feedback, boolean success) {
        public State {
            validId(requestId);
            bounded(selectedTitle, 80);
            bounded(lastRecipeId, 48);
            bounded(myVote, 48);
            bounded(feedback, 256);
            validPage(favoritePage);
            // These bounds mirror the limits the encoder and decoder use, so any State that can be
            // built can also be sent and decoded.
            if (voteId < 0 || secondsRemaining < 0 || secondsRemaining > 120
                    || favoritePages < 1 || favoritePages > 32 || favoritePage >= favoritePages
                    || options == null
                    || options.size() > 8 || favorites == null
                    || favorites.size() > PAGE_SIZE || targets == null || targets.size() > 64) {
                throw new IllegalArgumentException("Invalid party state.");
            }
            // List.copyOf makes unmodifiable copies and throws on null elements, so a State's
            // lists cannot change after it is built.
            options = List.copyOf(options);
            favorites = List.copyOf(favorites);
            targets = List.copyOf(targets);
        }
    }
}
