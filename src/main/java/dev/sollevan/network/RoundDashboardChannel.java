/*
 * Carries a dashboard protocol over one Forge channel: the client asks for state or submits an
 * action, and the server answers each with a fresh DashboardState snapshot, while a command can
 * tell a client to open the screen. Every server-bound message first passes a per-player rate
 * limit in admit. execute then rechecks the thread, round manager, player identity, hosting rights
 * and the revision hash before changing anything, so an action built from an outdated snapshot is
 * refused. On the client, replies reach only the listener registered for the current connection,
 * and nothing is sent until register has run.
 */
package dev.sollevan.network;

import dev.sollevan.SolleVanMod;
import dev.sollevan.arena.ArenaPartyService;
import dev.sollevan.client.DashboardClientEvents;
import dev.sollevan.round.RoundManager;
import dev.sollevan.settings.HostSettings;
import dev.sollevan.settings.PartyPresets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Dashboard protocol between the client screen and the server; the server revalidates every action. */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class RoundDashboardChannel {
    /**
     * The same string is the channel version on both sides; acceptMissingOr lets peers without
     * this channel still connect, which is why the command checks isRemotePresent and otherwise
     * falls back to a chat hint.
     */
    private static final String VERSION = "3";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sollevan", "round_dashboard"), () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));
    /**
     * Rate-limit windows per server and then per player UUID; weak server keys let a discarded
     * server's map be collected, and stopping also removes it explicitly.
     */
    private static final Map<MinecraftServer, Map<UUID, Window>> WINDOWS = new WeakHashMap<>();
    /**
     * Guards register against adding the message types twice and makes isRemotePresent report
     * false until the channel is set up.
     */
    private static boolean registered;
    /**
     * Client-side state set by setClientListener; the connection is kept so replies from any other
     * connection are dropped.
     */
    private static Connection clientConnection;
    private static Consumer<DashboardState> clientListener;

    /**
     * Carries only the ID that the reply state echoes back, so the client can match a reply to its
     * request.
     */
    private record Request(int id) {}

    private record OpenDashboard() {}

    /**
     * One player's rate-limit window: the server tick at which it began and how many messages it
     * has admitted since.
     */
    private static final class Window {
        int tick;
        int used;

        Window(int tick) {
            this.tick = tick;
        }
    }

    public enum ActionKind {
        SET, PARTY, PRESET, START, STOP, PRESET_SAVE, PRESET_DELETE
    }

    /**
     * Validation runs in the constructor, so decoded actions and locally built ones obey the same
     * limits; a non-empty revision must be 64 lowercase hex characters, the length of the SHA-256
     * hex that revision produces.
     */
    public record DashboardAction(int requestId, ActionKind kind, String key,
            String value, String expectedRevision) {
        public DashboardAction {
            validId(requestId);
            if (kind == null) {
                throw new IllegalArgumentException("Action is missing");
            }
            bounded(key, 32);
            bounded(value, 64);
            bounded(expectedRevision, 64);
            if (!expectedRevision.isEmpty()
                    && !expectedRevision.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid revision");
            }
        }
    }

    public record DashboardState(int requestId, boolean available, boolean canHost,
            boolean active, String phase, int players, int remainingSeconds,
            HostSettings settings, List<String> presets, String revision,
            String activeSummary, String feedback, boolean success,
            String battlefield, int battlefieldRadius, boolean voting) {
        /**
         * Fills the battlefield fields with an empty title, radius 0 and no vote; snapshot uses it
         * when the round manager or server is not available.
         */
        public DashboardState(int requestId, boolean available, boolean canHost,
                boolean active, String phase, int players, int remainingSeconds,
                HostSettings settings, List<String> presets, String revision,
                String activeSummary, String feedback, boolean success) {
            this(requestId, available, canHost, active, phase, players,
                    remainingSeconds, settings, presets, revision, activeSummary,
                    feedback, success, "", 0, false);
        }

        /**
         * Explicit canonical constructor that checks every bound the encoder relies on, so a state
         * that would not fit its wire limits fails here rather than when it is written.
         */
        public DashboardState(int requestId, boolean available, boolean canHost,
                boolean active, String phase, int players, int remainingSeconds,
                HostSettings settings, List<String> presets, String revision,
                String activeSummary, String feedback, boolean success,
                String battlefield, int battlefieldRadius, boolean voting) {
            validId(requestId);
            bounded(phase, 32);
            bounded(revision, 64);
            bounded(activeSummary, 512);
            bounded(feedback, 768);
            bounded(battlefield, 80);
            if (battlefieldRadius < 0 || battlefieldRadius > 128) {
                throw new IllegalArgumentException("Invalid battlefield radius");
            }
            if (players < 0 || players > 1024 || remainingSeconds < 0
                    || remainingSeconds > 10_800 || settings == null
                    || presets == null || presets.size() > 64) {
                throw new IllegalArgumentException("Invalid dashboard state");
            }
            // List.copyOf rejects null entries and returns an immutable copy, so later changes to
            // the caller's list cannot reach the record, and the per-name length check runs on
            // that copy.
            presets = List.copyOf(presets);
            presets.forEach(value -> bounded(value, 64));
            this.requestId = requestId;
            this.available = available;
            this.canHost = canHost;
            this.active = active;
            this.phase = phase;
            this.players = players;
            this.remainingSeconds = remainingSeconds;
            this.settings = settings;
            this.presets = presets;
            this.revision = revision;
            this.activeSummary = activeSummary;
            this.feedback = feedback;
            this.success = success;
            this.battlefield = battlefield;
            this.battlefieldRadius = battlefieldRadius;
            this.voting = voting;
        }
    }

    private RoundDashboardChannel() {
    }

    /**
     * Message IDs 0 to 3 and their directions must match on client and server; each decoder
     * rejects trailing bytes, so a payload with extra data fails to decode.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> buffer.m_130130_(message.id))
                .decoder(buffer -> {
                    int id = buffer.m_130242_();
                    validId(id);
                    exhausted(buffer);
                    return new Request(id);
                })
                .consumerMainThread((message, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // admit runs before any reply, so every request counts against the
                    // 16-per-window limit even when the player later turns out not to be a host.
                    if (player != null && admit(player)) {
                        send(player, snapshot(player, message.id, "", true));
                    }
                })
                .add();
        // Actions are handled on the main thread because execute throws when called from any other
        // thread.
        CHANNEL.messageBuilder(DashboardAction.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RoundDashboardChannel::encodeAction)
                .decoder(RoundDashboardChannel::decodeAction)
                .consumerMainThread((message, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null && admit(player)) {
                        send(player, execute(player, message));
                    }
                })
                .add();
        CHANNEL.messageBuilder(DashboardState.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RoundDashboardChannel::encodeState)
                .decoder(RoundDashboardChannel::decodeState)
                .consumerMainThread((message, context) -> {
                    // Replies are dropped when no screen is listening or when they arrive on a
                    // connection other than the one the listener registered with.
                    if (clientListener != null
                            && clientConnection == context.get().getNetworkManager()) {
                        clientListener.accept(message);
                    }
                })
                .add();
        CHANNEL.messageBuilder(OpenDashboard.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {})
                .decoder(buffer -> {
                    exhausted(buffer);
                    return new OpenDashboard();
                })
                .consumerMainThread((message, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> DashboardClientEvents::open))
                .add();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Opens the dashboard when the player's client has this channel and returns 1; otherwise
        // it sends a failure message and returns 0.
        event.getDispatcher().register(Commands.m_82127_("chaosgui").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            if (player.f_8906_ != null && isRemotePresent(player.f_8906_.f_9742_)) {
                CHANNEL.sendTo(new OpenDashboard(), player.f_8906_.f_9742_,
                        NetworkDirection.PLAY_TO_CLIENT);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237113_(
                    "Install the updated Crystal Chaos pack to open the dashboard. "
                            + "Commands: /chaos help"));
            return 0;
        }));
    }

    /**
     * Both arguments are required; the connection pairs with the listener so that requestState,
     * sendAction and the reply filter use one connection.
     */
    public static void setClientListener(Connection connection,
            Consumer<DashboardState> listener) {
        clientConnection = Objects.requireNonNull(connection);
        clientListener = Objects.requireNonNull(listener);
    }

    /**
     * Clears both fields, after which requestState and sendAction return false and incoming states
     * are ignored.
     */
    public static void clearClientListener() {
        clientListener = null;
        clientConnection = null;
    }

    public static boolean isRemotePresent(Connection connection) {
        return registered && connection != null && CHANNEL.isRemotePresent(connection);
    }

    /**
     * Returns false instead of sending when no screen is listening or the server lacks the
     * channel, so the caller can react; the ID is checked before that so a negative one always
     * throws.
     */
    public static boolean requestState(int requestId) {
        validId(requestId);
        if (clientListener == null || !isRemotePresent(clientConnection)) {
            return false;
        }
        CHANNEL.sendTo(new Request(requestId), clientConnection,
                NetworkDirection.PLAY_TO_SERVER);
        return true;
    }

    public static boolean sendAction(DashboardAction action) {
        if (clientListener == null || !isRemotePresent(clientConnection)) {
            return false;
        }
        CHANNEL.sendTo(action, clientConnection, NetworkDirection.PLAY_TO_SERVER);
        return true;
    }

    /**
     * Drops the state when the player has no connection or the client lacks the channel.
     */
    private static void send(ServerPlayer player, DashboardState state) {
        if (player.f_8906_ != null && isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.sendTo(state, player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    /**
     * The first check passes for permission level 2; failing that, a null server refuses and both
     * server-side conditions must hold.
     */
    public static boolean canHost(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        return player.m_20310_(2) || (server != null && server.m_129792_()
                && server.m_7779_(player.m_36316_()));
    }

    /**
     * Checks run in a fixed order and each failure returns a snapshot with its own message; the
     * revision is compared before the active-round check, and STOP alone is allowed while a round
     * is running.
     */
    public static DashboardState execute(ServerPlayer player, DashboardAction action) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !server.m_18695_()) {
            throw new IllegalStateException("Dashboard actions require the server thread");
        }
        RoundManager manager = SolleVanMod.rounds();
        if (manager == null) {
            return snapshot(player, action.requestId,
                    "Round controls are still starting.", false);
        }
        // The player list must hold this exact object for the UUID; a ServerPlayer kept from
        // before a reconnect is a different object and is refused.
        if (server.m_6846_().m_11259_(player.m_20148_()) != player) {
            return snapshot(player, action.requestId,
                    "Reconnect before changing round settings.", false);
        }
        if (!canHost(player)) {
            return snapshot(player, action.requestId,
                    "Only this world's owner or a server operator can change rounds.",
                    false);
        }
        // Any change to settings, phase, blueprint, vote, online players or presets alters the
        // hash, so the host must review a fresh snapshot first.
        if (!revision(player).equals(action.expectedRevision)) {
            return snapshot(player, action.requestId,
                    "Settings, players or round phase changed. Review the updated setup and try again.",
                    false);
        }
        if (action.kind != ActionKind.STOP && manager.hasActiveRound()) {
            return snapshot(player, action.requestId,
                    "Finish or stop the current round before changing its setup.", false);
        }
        try {
            String feedback;
            switch (action.kind) {
                case SET -> {
                    // Only SET uses the key, and it must be one of HostSettings.KEYS; the other
                    // kinds require an empty key.
                    if (!HostSettings.KEYS.contains(action.key)) {
                        throw new IllegalArgumentException("Unknown setting");
                    }
                    manager.updateHostSettings(
                            manager.hostSettings().withValue(action.key, action.value));
                    feedback = "Saved " + action.key + " for the next round.";
                }
                case PARTY -> {
                    emptyKey(action);
                    manager.updateHostSettings(PartyPresets.settings(action.value));
                    feedback = "Party setup loaded. Review your settings, then start.";
                }
                case PRESET -> {
                    emptyKey(action);
                    manager.updateHostSettings(
                            manager.hostSettingsStore().preset(action.value));
                    feedback = "Preset loaded. Review your settings, then start.";
                }
                case PRESET_SAVE -> {
                    emptyKey(action);
                    // Save and delete ask the manager to confirm editing is allowed before the
                    // preset store is touched.
                    manager.requireHostSettingsEditable();
                    manager.hostSettingsStore().savePreset(action.value);
                    feedback = "Your current setup was saved as " + action.value + ".";
                }
                case PRESET_DELETE -> {
                    emptyKey(action);
                    manager.requireHostSettingsEditable();
                    manager.hostSettingsStore().deletePreset(action.value);
                    feedback = "Custom preset removed. The current setup remains selected.";
                }
                // START and STOP take no key and no value; success is reported only when the
                // command returns exactly 1.
                case START, STOP -> {
                    emptyKey(action);
                    if (!action.value.isEmpty()) {
                        throw new IllegalArgumentException("Unexpected action value");
                    }
                    // Run the regular /startround or /stopround command with captured
                    // feedback; hosts without operator rights get permission level 2.
                    Feedback capture = new Feedback();
                    CommandSourceStack source = player.m_20203_()
                            .m_165484_(capture);
                    // canHost has already passed here, so raising the source to level 2 only
                    // covers hosts who qualify without operator rights.
                    if (!player.m_20310_(2)) {
                        source = source.m_81325_(2);
                    }
                    int result = server.m_129892_().m_82094_().execute(
                            action.kind == ActionKind.START ? "startround" : "stopround",
                            source);
                    String text = capture.text();
                    // Commands that send no feedback still get a readable message in the reply.
                    if (text.isBlank()) {
                        text = action.kind == ActionKind.START
                                ? "Round preparation started."
                                : "Round stopped; original loadouts are being restored.";
                    }
                    return snapshot(player, action.requestId, text, result == 1);
                }
                default -> throw new IllegalArgumentException("Unknown action");
            }
            return snapshot(player, action.requestId, feedback, true);
        } catch (Exception error) {
            return snapshot(player, action.requestId, clip(
                    error.getMessage() == null ? "This change could not be applied."
                            : error.getMessage(), 768), false);
        }
    }

    /**
     * Builds the reply from live state, fitted to the DashboardState limits: players capped at
     * 1024, presets at 64 names, summary at 512 characters and feedback at 768.
     */
    public static DashboardState snapshot(ServerPlayer player, int requestId,
            String feedback, boolean success) {
        RoundManager manager = SolleVanMod.rounds();
        MinecraftServer server = player.m_20194_();
        if (manager == null || server == null) {
            return new DashboardState(requestId, false, false, false, "starting", 0, 0,
                    HostSettings.defaults(), List.of(), "", "", feedback, false);
        }
        // Remaining seconds round ticks up: 21 ticks gives (21 + 19) / 20 = 2, 20 ticks gives 1,
        // and negative counts clamp to 0.
        return new DashboardState(requestId, true, canHost(player),
                manager.hasActiveRound(), manager.phaseName(),
                Math.min(1024, server.m_7416_()),
                Math.max(0, (manager.remainingPhaseTicks() + 19) / 20),
                manager.hostSettings(),
                manager.hostSettingsStore().presets().keySet().stream().limit(64).toList(),
                revision(player), clip(manager.hasActiveRound()
                        ? manager.activeRoundSummary()
                        : manager.hostSettings().summary(), 512), clip(feedback, 768), success,
                manager.selectedBlueprint() == null ? "" : manager.selectedBlueprint().title(),
                manager.selectedBlueprint() == null ? 0 : manager.selectedBlueprint().radius(),
                ArenaPartyService.get(server).voteBlocking());
    }

    /**
     * Hashes, in a fixed order, the settings, phase, selected blueprint ID, vote ID and blocking
     * flag, the sorted online player UUIDs and each preset name with its contents; sorting makes
     * the hash independent of collection order. It returns an empty string when the server or
     * manager is missing.
     */
    public static String revision(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        RoundManager manager = SolleVanMod.rounds();
        if (server == null || manager == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(manager.hostSettings().toString().getBytes(StandardCharsets.UTF_8));
            digest.update(manager.phaseName().getBytes(StandardCharsets.UTF_8));
            digest.update((manager.selectedBlueprint() == null ? ""
                    : manager.selectedBlueprint().id()).getBytes(StandardCharsets.UTF_8));
            ArenaPartyService party = ArenaPartyService.get(server);
            digest.update((party.voteId() + ":" + party.voteBlocking())
                    .getBytes(StandardCharsets.UTF_8));
            for (UUID id : server.m_6846_().m_11314_().stream()
                    .map(Entity::m_20148_).sorted().toList()) {
                digest.update(id.toString().getBytes(StandardCharsets.UTF_8));
            }
            for (String name : manager.hostSettingsStore().presets().keySet().stream()
                    .sorted().toList()) {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update(manager.hostSettingsStore().preset(name).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The 32-byte SHA-256 digest becomes 64 lowercase hex characters, matching the check
            // in DashboardAction.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Allows 16 messages per player per 20-tick window; for example, with a window opened at tick
     * 100, the 17th message before tick 120 is refused, and at tick 120 the difference of 20
     * resets the count. A tick lower than the stored one also resets it.
     */
    private static boolean admit(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        int tick = server.m_129921_();
        Window window = WINDOWS.computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(player.m_20148_(), ignored -> new Window(tick));
        if (tick - window.tick >= 20 || tick < window.tick) {
            window.tick = tick;
            window.used = 0;
        }
        return ++window.used <= 16;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the window on logout keeps the map from growing with players who have left.
        if (event.getEntity() instanceof ServerPlayer player) {
            Map<UUID, Window> windows = WINDOWS.get(player.m_20194_());
            if (windows != null) {
                windows.remove(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        WINDOWS.remove(event.getServer());
    }

    /**
     * Field order and length limits must match decodeAction and the limits the DashboardAction
     * constructor checks.
     */
    public static void encodeAction(DashboardAction action, FriendlyByteBuf buffer) {
        buffer.m_130130_(action.requestId);
        buffer.m_130068_(action.kind);
        buffer.m_130072_(action.key, 32);
        buffer.m_130072_(action.value, 64);
        buffer.m_130072_(action.expectedRevision, 64);
    }

    public static DashboardAction decodeAction(FriendlyByteBuf buffer) {
        // Oversized payloads are rejected before any field is read; field values are then checked
        // by the record constructor.
        if (buffer.readableBytes() > 1024) {
            throw new IllegalArgumentException("Dashboard action exceeds its byte limit");
        }
        DashboardAction action = new DashboardAction(buffer.m_130242_(),
                buffer.m_130066_(ActionKind.class), buffer.m_130136_(32),
                buffer.m_130136_(64), buffer.m_130136_(64));
        exhausted(buffer);
        return action;
    }

    /**
     * Settings are written as values only, in HostSettings.KEYS order, so both sides must share
     * the same key list for decodeState to line the values up.
     */
    public static void encodeState(DashboardState state, FriendlyByteBuf buffer) {
        buffer.m_130130_(state.requestId);
        buffer.writeBoolean(state.available);
        buffer.writeBoolean(state.canHost);
        buffer.writeBoolean(state.active);
        buffer.m_130072_(state.phase, 32);
        buffer.m_130130_(state.players);
        buffer.m_130130_(state.remainingSeconds);
        for (String key : HostSettings.KEYS) {
            buffer.m_130072_(state.settings.fields().get(key), 64);
        }
        buffer.m_130130_(state.presets.size());
        for (String preset : state.presets) {
            buffer.m_130072_(preset, 64);
        }
        buffer.m_130072_(state.revision, 64);
        buffer.m_130072_(state.activeSummary, 512);
        buffer.m_130072_(state.feedback, 768);
        buffer.writeBoolean(state.success);
        buffer.m_130072_(state.battlefield, 80);
        buffer.m_130130_(state.battlefieldRadius);
        buffer.writeBoolean(state.voting);
    }

    /**
     * Caps the payload at 32768 readable bytes before reading, then rebuilds settings by applying
     * each received value to the defaults in key order.
     */
    public static DashboardState decodeState(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > 32_768) {
            throw new IllegalArgumentException("Dashboard state exceeds its byte limit");
        }
        int id = buffer.m_130242_();
        boolean available = buffer.readBoolean();
        boolean canHost = buffer.readBoolean();
        boolean active = buffer.readBoolean();
        String phase = buffer.m_130136_(32);
        int players = buffer.m_130242_();
        int seconds = buffer.m_130242_();
        HostSettings settings = HostSettings.defaults();
        for (String key : HostSettings.KEYS) {
            settings = settings.withValue(key, buffer.m_130136_(64));
        }
        int count = buffer.m_130242_();
        // The count is checked before the loop so a corrupt count cannot drive thousands of reads.
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("Preset list is too long");
        }
        ArrayList<String> presets = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            presets.add(buffer.m_130136_(64));
        }
        // Java evaluates constructor arguments left to right, so these reads follow the same order
        // encodeState writes the remaining fields.
        DashboardState state = new DashboardState(id, available, canHost, active, phase,
                players, seconds, settings, presets, buffer.m_130136_(64),
                buffer.m_130136_(512), buffer.m_130136_(768), buffer.readBoolean(),
                buffer.m_130136_(80), buffer.m_130242_(), buffer.readBoolean());
        exhausted(buffer);
        return state;
    }

    /**
     * Zero is a valid request ID; only negative values are rejected.
     */
    private static void validId(int id) {
        if (id < 0) {
            throw new IllegalArgumentException("Invalid request ID");
        }
    }

    /**
     * A null string fails the same way as one that is too long, and length is measured in chars.
     */
    private static void bounded(String text, int max) {
        if (text == null || text.length() > max) {
            throw new IllegalArgumentException("Dashboard text exceeds its limit");
        }
    }

    /**
     * Called after a full decode, so any bytes left over make the whole message fail.
     */
    private static void exhausted(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() != 0) {
            throw new IllegalArgumentException("Unexpected dashboard payload bytes");
        }
    }

    /**
     * Shared by every action kind except SET, which is the only one that uses the key.
     */
    private static void emptyKey(DashboardAction action) {
        if (!action.key.isEmpty()) {
            throw new IllegalArgumentException("Unexpected action key");
        }
    }

    /**
     * Cuts to the first length chars and returns shorter text unchanged.
     */
    private static String clip(String text, int length) {
        return text.length() <= length ? text : text.substring(0, length);
    }

    /** Collects command feedback so it can be returned to the dashboard. */
    private static final class Feedback implements CommandSource {
        private final List<String> lines = new ArrayList<>();

        @Override
        public void m_213846_(Component message) {
            if (lines.size() < 8) {
                lines.add(clip(message.getString(), 256));
            }
        }

        @Override public boolean m_6999_() { return true; }
        @Override public boolean m_7028_() { return true; }
        @Override public boolean m_6102_() { return false; }

        /**
         * Joins the kept lines with spaces and clips to 768 chars, the feedback limit in
         * DashboardState.
         */
        String text() {
            return clip(String.join(" ", lines), 768);
        }
    }
}
