/*
 * Runs one round at a time, from the host's start command through a loot phase, a battlefield
 * build and a timed deathmatch to a short victory phase and back to idle. Each player's original
 * state is journaled before the round, and recover() restores it when they leave, log in
 * afterwards or the round ends. The server calls tick() every tick to drive the phase machine,
 * while event hooks for death, respawn, login, logout, damage, tosses and dimension changes read
 * the same phase and per-player sets. stop() wipes that shared state; finish() cancels with
 * refunds, while finishCompleted() records results first.
 */
package dev.sollevan.round;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.logging.LogUtils;

import dev.sollevan.SolleVanMod;
import dev.sollevan.admin.AdminCommands;
import dev.sollevan.arena.ArenaBlueprint;
import dev.sollevan.arena.ArenaPartyService;
import dev.sollevan.block.BlockLedger;
import dev.sollevan.economy.BetLedger;
import dev.sollevan.economy.CoinLedger;
import dev.sollevan.economy.MatchBook;
import dev.sollevan.lobby.ChaosLobby;
import dev.sollevan.lobby.LobbyHotbarService;
import dev.sollevan.loot.ModLootAdapters;
import dev.sollevan.loot.SupplyDropService;
import dev.sollevan.menu.MenuActions;
import dev.sollevan.menu.MenuCommands;
import dev.sollevan.modes.ChallengeCards;
import dev.sollevan.modes.KillRewards;
import dev.sollevan.network.RoundClientSignals;
import dev.sollevan.presentation.RoundRecap;
import dev.sollevan.presentation.SoundCues;
import dev.sollevan.presentation.SoundPlayer;
import dev.sollevan.presentation.WinnerCelebration;
import dev.sollevan.settings.HostSettings;
import dev.sollevan.settings.HostSettingsCommands;
import dev.sollevan.settings.HostSettingsStore;
import dev.sollevan.stats.LeaderboardService;
import dev.sollevan.telemetry.BalanceRecorder;
import dev.sollevan.world.RoundWorldWeather;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All round state sits in instance fields, and tick() and every event hook read and change the
 * same collections with no locking.
 */
public final class RoundManager {
    /**
     * Every tick-to-second conversion assumes 20 ticks per second; for example a 45-minute loot
     * phase becomes 45 * 60 * 20 = 54,000 ticks in setPhase.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Blocks kept between a player pulled back from outside the battlefield and its edge, passed
     * to pullInside in containParticipants.
     */
    private static final int BATTLEFIELD_EDGE_MARGIN = 2;
    /**
     * 4 * 20 = 80 ticks of the slowness given when a player is pulled back from the battlefield
     * edge during the deathmatch.
     */
    private static final int EDGE_PENALTY_TICKS = 4 * TICKS_PER_SECOND;
    /**
     * Upper bound on online living non-spectators that start() accepts; its failure text repeats
     * the number 64, so both must change together.
     */
    private static final int MAX_PLAYERS = 64;
    /**
     * Default participant dimension; stop() resets participantDimension to this value.
     */
    public static final ResourceKey<Level> ROUND_DIMENSION =
            WorldTheme.TEMPERATE.dimension(false);
    /**
     * Night variant of the temperate theme, built by the same dimension(true) call that
     * battlefieldDimension() uses for night battles.
     */
    public static final ResourceKey<Level> NIGHT_ROUND_DIMENSION =
            WorldTheme.TEMPERATE.dimension(true);

    /**
     * Phases in round order: LOOT_PREPARING plans the loot-phase spawns, COUNTDOWN precedes
     * LOOTING, PREPARING builds the battlefield, PROTECTION is an optional wait, then DEATHMATCH
     * and VICTORY before stop() returns to IDLE. Only COUNTDOWN, LOOTING, PROTECTION, DEATHMATCH
     * and VICTORY count phaseTicks down; the two preparing phases advance through prepareArenaStep
     * instead.
     */
    private enum Phase { IDLE, LOOT_PREPARING, COUNTDOWN, LOOTING, PREPARING, PROTECTION,
                         DEATHMATCH, VICTORY }
    /**
     * Within this class only RANDOMBLOCKS is tested: it turns on random blocks, empties generated
     * containers and disables supply drops, while the other two behave the same here.
     */
    private enum Mode { STRUCTURES, RANDOMBLOCKS, CHAOS }
    /**
     * RANDOM is only a host choice: start() resolves it to one of the first five constants, which
     * can include OFF. NIGHT adds no effects in mutatorEffects() and only switches the battlefield
     * to the night dimension.
     */
    private enum Mutator { OFF, SPEED, NIGHT, LOWGRAVITY, BULWARK, RANDOM }

    private final MinecraftServer server;
    private final Random random = new Random();
    /**
     * One boss bar is shared by everyone in the round; players are added and removed as they join,
     * spectate or are eliminated, and stop() removes all of them.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237113_("Crystal Chaos"), BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Team number for every player who started the round, in start order. Entries stay after
     * elimination, so checkWinner can count eliminated teammates among the winners; alive is the
     * live subset.
     */
    private final Map<UUID, Integer> teams = new LinkedHashMap<>();
    private final Map<UUID, String> playerNames = new HashMap<>();
    /**
     * Players still competing, kept in insertion order so loops and announcements follow start
     * order. Only eliminate() and stop() remove entries.
     */
    private final Set<UUID> alive = new LinkedHashSet<>();
    /**
     * Eliminated players and late joiners who watch in spectator mode until the round ends; titles
     * and the action bar reach them as well as alive players.
     */
    private final Set<UUID> spectators = new LinkedHashSet<>();
    /**
     * Round gear captured at a death outside the deathmatch and consumed by onRespawn; an existing
     * entry also marks the death as handled, so a second death event before respawn is ignored.
     */
    private final Map<UUID, RoundDeathSnapshot> deathLoadouts = new HashMap<>();
    /**
     * Item stacks owed back to a player (crafting grid, cursor, blocked tosses) that did not fit
     * yet; returnPendingMenuItems retries each second while the player is a living participant.
     */
    private final Map<UUID, List<ItemStack>> deathReturns = new HashMap<>();
    /**
     * At most one pending relocation per player; each new request closes the older one first.
     */
    private final Map<UUID, RespawnPreparation> respawnPreparations = new HashMap<>();
    /**
     * Players whose respawn or relocation is pending; they cannot be hit or interact, and
     * containment, supply drops and the strength penalty skip them.
     */
    private final Set<UUID> respawnWaiting = new HashSet<>();
    /**
     * Players killed in the deathmatch whose drops still need building; completeBattleDrops
     * removes the entry, so drops are built once per death.
     */
    private final Set<UUID> battleDeaths = new HashSet<>();
    /**
     * Makes the starter kit a once-per-round grant, even across respawns and late landings.
     */
    private final Set<UUID> starterGiven = new HashSet<>();
    /**
     * Position and view of a looter at disconnect, plus the lootPhaseKey at that moment, which
     * ties the reservation to the dimension and region of that loot phase.
     */
    private record LootReconnect(String phaseKey, Vec3 position, float yaw, float pitch) {}
    /**
     * Reservations of looters who disconnected; tick() does not eliminate them while
     * hasLootReconnectReservation holds, and beginArenaPreparation eliminates anyone still listed.
     */
    private final Map<UUID, LootReconnect> lootReconnects = new HashMap<>();
    /**
     * Reservations being honoured: the player is back and their landing at the saved spot is
     * pending. clearRespawn drops the entry once the landing finishes.
     */
    private final Map<UUID, LootReconnect> reconnectLandings = new HashMap<>();
    private final RoundRescueRules rescues = new RoundRescueRules();
    /**
     * Players whose repeated loot-phase deaths tripped the rescue rule; their next respawn uses a
     * long-range rescue search instead of the remembered position.
     */
    private final Set<UUID> automaticRescues = new HashSet<>();
    /**
     * Last loot-phase death position, used as the rescue origin.
     */
    private final Map<UUID, BlockPos> deathLocations = new HashMap<>();
    /**
     * Which living fighter a spectator follows; set by spectateTarget and by kill credit, so a
     * victim follows their killer.
     */
    private final Map<UUID, UUID> spectatorTargets = new HashMap<>();
    /**
     * Set when looting begins; relocations that finish afterwards hand out the starter kit through
     * grantStarter.
     */
    private boolean lootStarted;
    private final WinnerCelebration celebration = new WinnerCelebration();
    private final RoundRecap recap = new RoundRecap();
    /**
     * Dimension round players must be in; it starts as the loot dimension of the chosen world, and
     * scatterToArena switches it to the battlefield dimension for the battle.
     */
    private ResourceKey<Level> participantDimension = ROUND_DIMENSION;

    /**
     * For each player, the round effects they did not already have when looting began; tickMutator
     * applies only these, so effects the player had before are not overwritten.
     */
    private final Map<UUID, Set<MobEffect>> mutatorEligible = new HashMap<>();
    /**
     * Planned or confirmed spawn of each player for the current scatter; after the battle scatter
     * it is where spectators and players who left a built arena are sent back.
     */
    private final Map<UUID, BlockPos> arenaSpawns = new LinkedHashMap<>();
    /**
     * Loot-phase spawns, copied from arenaSpawns after the first scatter; queueRespawn uses them
     * as its fallback outside battle phases.
     */
    private final Map<UUID, BlockPos> explorationSpawns = new LinkedHashMap<>();
    /**
     * Records enemy hits in the deathmatch, so a player who disconnects or leaves soon after can
     * be counted as a kill for the hitter.
     */
    private final CombatLogRules combatLog = new CombatLogRules();
    /**
     * Admin flag that forces each timed phase to end on the next tick until the deathmatch starts.
     */
    private boolean rushToBattle;
    private final BalanceRecorder balance = new BalanceRecorder();
    /**
     * Vote on what follows the round; it is created at victory, survives stop(), and
     * tickPostRoundVote keeps counting it down while idle.
     */
    private PostRoundLoop postRound;
    /**
     * Server tick of the last vote step, so the vote counts whole seconds of server time without
     * relying on tickCounter, which stops when idle.
     */
    private int postRoundLastSecond;
    /**
     * Kill coins, kills and deaths gathered during the round and committed only in
     * completeCompetitiveRound; a round cancelled through finish() discards them in stop().
     */
    private final Map<UUID, Integer> pendingCoins = new LinkedHashMap<>();
    private final Map<UUID, Integer> pendingKills = new LinkedHashMap<>();
    private final Map<UUID, Integer> pendingDeaths = new LinkedHashMap<>();
    /**
     * Equipped item ids per slot for each fighter at the start of the deathmatch, written to the
     * loadout ledger when the round completes.
     */
    private final Map<UUID, Map<String, String>> battleKits = new LinkedHashMap<>();
    /**
     * Random id for the current round, shared by the balance recorder and the loadout ledger;
     * empty while idle.
     */
    private String activeRoundId = "";
    /**
     * PvP multiplier in percent for enemy hits in the deathmatch; applyRuntimeSettings replaces
     * this default with the host or random-round value.
     */
    private int battleDamagePercent = 200;
    /**
     * Name of the player who killed each victim, stored in the loadout history.
     */
    private final Map<UUID, String> killedByName = new HashMap<>();
    /**
     * Highest loot tier bump earned from kill streaks this round, read through killStreakLootBump.
     */
    private final Map<UUID, Integer> killStreakLootBumps = new LinkedHashMap<>();
    /**
     * Last position of each player that passed SpawnPreparation.safeSpawn, refreshed once a second
     * by containParticipants and used for respawns, containment returns and battlefield placement.
     */
    private final Map<UUID, BlockPos> lastSafePositions = new HashMap<>();
    /**
     * Null when the journal could not be opened; start() then refuses every round.
     */
    private RoundSessionJournal journal;
    private String journalError;
    /**
     * Loot region reserved for this round; null while idle, and replaced when a failed loot
     * preparation retries in another region.
     */
    private RegionAllocation.Region region;
    /**
     * Current preparation task of a preparing phase; for constructed arenas it is the same object
     * as constructedArena.
     */
    private RoundPreparation preparation;
    /**
     * Server tick when the current preparation began, used for the two-minute limit in
     * prepareArenaStep.
     */
    private int preparationBeganAtTick;
    /**
     * Non-null from the moment scatterToArena moves players until finishScatterHandoff releases
     * them; while set, relocations in preparing phases count as scatter landings and use spacing.
     */
    private Integer scatterTransferredAtTick;
    /**
     * Tick at which the preparation was closed during handoff; the phase advances only two ticks
     * later.
     */
    private Integer scatterReleasedAtTick;
    /**
     * Per-player tracking fences and rechecks used while the scatter handoff runs;
     * clearScatterFences closes all of them.
     */
    private final Map<UUID, NativeTrackingFence> scatterFences = new HashMap<>();
    private final Map<UUID, NativeTrackingRecheck> scatterRechecks = new HashMap<>();
    /**
     * Built arena for constructed battlefields; it stays open through the battle for containment
     * and the border and is closed by stop().
     */
    private ArenaConstruction constructedArena;
    /**
     * Battle area placed inside the loot region with the arena radius; null until arena
     * preparation starts.
     */
    private RegionAllocation.Region battlefieldRegion;
    /**
     * Host's arena choice, which can be a random kind; activeArena holds the concrete kind the
     * round actually uses.
     */
    private ArenaKind arena = ArenaKind.RANDOM;
    private ArenaKind activeArena = ArenaKind.NATURAL;
    private WorldTheme activeWorld = WorldTheme.TEMPERATE;
    private int activeLootRollMultiplier = 1;
    /**
     * Seed for a freshly generated arena layout; with a favorite it comes from the blueprint, so
     * the same layout is rebuilt.
     */
    private long arenaSeed;
    /**
     * Favorite chosen for the next round; start() consumes it, and a change of arena kind or
     * radius in the host settings clears it.
     */
    private ArenaBlueprint selectedBlueprint;
    /**
     * Blueprint in use this round; once a constructed layout is planned it holds that layout's
     * blueprint, which finishCompleted saves as lastBlueprint.
     */
    private ArenaBlueprint activeBlueprint;
    private ArenaBlueprint lastBlueprint;
    private Set<UUID> lastBlueprintParticipants = Set.of();
    /**
     * Source of host settings; after a load failure it is an in-memory store and settingsError
     * blocks starting and editing until a reload succeeds.
     */
    private HostSettingsStore settingsStore;
    private String settingsError;
    private final SupplyDropService supplyDrops = new SupplyDropService();
    private final BattleBorder battleBorder = new BattleBorder();
    private final PassiveMobSpawner roundAnimals = new PassiveMobSpawner();
    private final BattleBanEnforcer battleBans = new BattleBanEnforcer();
    private final BattleStrengthPenalty strengthPenalty = new BattleStrengthPenalty();

    /**
     * Routes border messages to chat, titles and the action bar; every title also plays the border
     * warning sound to the round's fighters.
     */
    private final BattleBorder.Announcer borderAnnouncer = new BattleBorder.Announcer() {
        @Override public void chat(String message) { announce(message); }

        @Override public void title(String title, String subtitle) {
            pulse(title, subtitle, false);
            cue(SoundCues.Moment.BORDER_WARNING);
        }

        @Override public void actionBar(String message) { RoundManager.this.actionBar(message); }
    };
    /**
     * True while this class moves a player itself, so the dimension hooks do not treat the move as
     * leaving the round. It is saved and restored around each move, so nested moves keep it set.
     */
    private boolean managedTransfer;
    /**
     * Counts loot-region retries after a failed preparation; prepareArenaStep allows two before
     * cancelling.
     */
    private int regionRetries;
    /**
     * Players already warned that recovery is pending, so the log entry and chat warning appear
     * once until a recovery succeeds.
     */
    private final Set<UUID> recoveryWarnings = new HashSet<>();

    private Phase phase = Phase.IDLE;
    private Mode mode = Mode.STRUCTURES;
    private Mutator mutator = Mutator.OFF;
    private ChallengeCards.Card activeCard = ChallengeCards.plain();
    /**
     * Effect id drawn for a wild card when the battle begins; null before that and reset by
     * stop().
     */
    private String wildEffectId;
    private Mutator activeMutator = Mutator.OFF;
    /**
     * Live copies of host settings, overwritten by applyRuntimeSettings at construction, after
     * each settings change, at start and in stop().
     */
    private int lootMinutes = 45;
    private int teamSize = 1;
    /**
     * Ticks left in the current timed phase and its full length; their difference is the elapsed
     * time used by the border, the boss bar and the balance report.
     */
    private int phaseTicks;
    private int phaseTotalTicks;
    private int tickCounter;
    /**
     * Players at start; 1 means solo practice, which records no stats, kill rewards, deaths or
     * winner.
     */
    private int startingPlayers;
    /**
     * Lets completeCompetitiveRound commit stats, coins and bets once per round.
     */
    private boolean resultRecorded;
    /**
     * Team count last announced as the final two, so that announcement is made once.
     */
    private int announcedLastTwo;
    /**
     * Text of the last failed command, reported by lastFailure().
     */
    private String lastFailure;

    /**
     * Production constructor. A journal that cannot be opened leaves journal null and stores the
     * error; settings that cannot be read fall back to in-memory defaults and set settingsError.
     * Either way the manager is still built, so commands and recovery hooks work, but start()
     * refuses rounds.
     */
    public RoundManager(MinecraftServer server) {
        this.server = server;
        bossBar.m_8321_(false);
        try {
            journal = RoundSessionJournal.open(server);
            journal.restoreClock(server);
        } catch (IOException error) {
            journalError = error.getMessage();
            LogUtils.getLogger().error(
                    "Round recovery journal could not be opened; starting rounds is disabled.",
                    error);
        }
        try {
            settingsStore = HostSettingsStore.open(settingsPath());
        } catch (IOException | RuntimeException error) {
            settingsError = error.getMessage();
            settingsStore = HostSettingsStore.inMemory();
            LogUtils.getLogger().error(
                    "Host settings could not be loaded; round starts are disabled until reload.",
                    error);
        }
        // Copies host settings into the live fields, including in-memory defaults after a load
        // failure.
        applyHostSettings();
    }

    /**
     * Uses in-memory host settings for callers that supply their own journal.
     */
    public RoundManager(MinecraftServer server, RoundSessionJournal journal) {
        this(server, journal, HostSettingsStore.inMemory());
    }

    /**
     * Requires a non-null journal and store; a failed restoreClock only records journalError,
     * which still blocks start().
     */
    public RoundManager(
            MinecraftServer server,
            RoundSessionJournal journal,
            HostSettingsStore settingsStore) {
        this.server = server;
        this.journal = Objects.requireNonNull(journal);
        this.settingsStore = Objects.requireNonNull(settingsStore);
        this.bossBar.m_8321_(false);
        try {
            journal.restoreClock(server);
        } catch (IOException error) {
            journalError = error.getMessage();
        }
        applyHostSettings();
    }

    /**
     * Registers with a supplier that always returns this manager.
     */
    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        registerCommands(dispatcher, () -> this);
    }

    /**
     * The supplier lets commands be registered before a manager exists, and resolve() looks it up
     * on each run. Host commands need permission level 2, while help, settings, return, recover
     * and stuck are open to every player; recover runs the same handler as return.
     */
    public static void registerCommands(
            CommandDispatcher<CommandSourceStack> dispatcher,
            Supplier<RoundManager> manager) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("chaos")
                .executes(context -> resolve(manager).help(context.getSource()))
                .then(Commands.m_82127_("help")
                        .executes(context -> resolve(manager).help(context.getSource())))
                .then(Commands.m_82127_("settings")
                        .executes(context -> resolve(manager).settings(context.getSource())))
                .then(Commands.m_82127_("return")
                        .executes(context -> resolve(manager).returnCommand(context.getSource())))
                .then(Commands.m_82127_("recover")
                        .executes(context -> resolve(manager).returnCommand(context.getSource())))
                .then(Commands.m_82127_("stuck")
                        .executes(context -> resolve(manager).stuck(context.getSource())))
                .then(Commands.m_82127_("start").requires(source -> source.m_6761_(2))
                        .executes(context -> resolve(manager).start(context.getSource(), false)))
                .then(Commands.m_82127_("stop").requires(source -> source.m_6761_(2))
                        .executes(context -> resolve(manager).stopCommand(context.getSource())))
                .then(Commands.m_82127_("time").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("minutes",
                                        IntegerArgumentType.integer(1, 180))
                                .executes(context -> resolve(manager).setLootMinutes(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "minutes")))));
        LiteralArgumentBuilder<CommandSourceStack> arenas = Commands.m_82127_("arena")
                .executes(context -> resolve(manager).listArenas(context.getSource()))
                .then(Commands.m_82127_("list")
                        .executes(context -> resolve(manager).listArenas(context.getSource())));
        // One subcommand per arena kind, named by its id; listing arenas stays open to everyone
        // while selecting one needs level 2.
        for (ArenaKind value : ArenaKind.values()) {
            arenas.then(Commands.m_82127_(value.id())
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> resolve(manager).setArena(
                            context.getSource(), value)));
        }
        root.then(arenas);
        LiteralArgumentBuilder<CommandSourceStack> modes = Commands.m_82127_("mode")
                .requires(source -> source.m_6761_(2));
        for (Mode value : Mode.values()) {
            modes.then(Commands.m_82127_(value.name().toLowerCase(Locale.ROOT))
                    .executes(context -> resolve(manager).setMode(context.getSource(), value)));
        }
        root.then(modes);

        LiteralArgumentBuilder<CommandSourceStack> teamCommands = Commands.m_82127_("teams")
                .requires(source -> source.m_6761_(2));
        // Size 1 is solo and 0 is random, matching teamLabel(); the loop below adds fixed sizes 2
        // to 4.
        teamCommands.then(Commands.m_82127_("solo")
                .executes(context -> resolve(manager).setTeams(context.getSource(), 1)));
        teamCommands.then(Commands.m_82127_("random")
                .executes(context -> resolve(manager).setTeams(context.getSource(), 0)));
        for (int size = 2; size <= 4; size++) {
            // A per-iteration copy, since the lambda can only capture an effectively final value.
            int chosenSize = size;
            teamCommands.then(Commands.m_82127_(Integer.toString(size))
                    .executes(context -> resolve(manager).setTeams(context.getSource(), chosenSize)));
        }
        root.then(teamCommands);

        LiteralArgumentBuilder<CommandSourceStack> mutators = Commands.m_82127_("mutator")
                .requires(source -> source.m_6761_(2));
        for (Mutator value : Mutator.values()) {
            mutators.then(Commands.m_82127_(value.name().toLowerCase(Locale.ROOT))
                    .executes(context -> resolve(manager).setMutator(context.getSource(), value)));
        }
        root.then(mutators);

        dispatcher.register(root);
        dispatcher.register(Commands.m_82127_("startround")
                .requires(source -> source.m_6761_(2))
                .executes(context -> resolve(manager).start(context.getSource(), false)));
        dispatcher.register(Commands.m_82127_("stopround")
                .requires(source -> source.m_6761_(2))
                .executes(context -> resolve(manager).stopCommand(context.getSource())));
        dispatcher.register(Commands.m_82127_("randomround")
                .requires(source -> source.m_6761_(2))
                .executes(context -> resolve(manager).start(context.getSource(), true)));
        dispatcher.register(Commands.m_82127_("stuck")
                .executes(context -> resolve(manager).stuck(context.getSource())));
        HostSettingsCommands.register(dispatcher, manager);
        AdminCommands.register(dispatcher, manager);
        MenuCommands.register(dispatcher);
    }

    /**
     * Turns a missing manager into a readable command error instead of a NullPointerException.
     */
    private static RoundManager resolve(Supplier<RoundManager> manager) throws CommandSyntaxException {
        RoundManager current = manager.get();
        if (current == null) {
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "Crystal Chaos is still starting. Try again shortly.")).create();
        }
        return current;
    }

    /**
     * Every phase except IDLE counts as an active round, including both preparing phases and
     * victory.
     */
    public boolean hasActiveRound() {
        return phase != Phase.IDLE;
    }

    /**
     * True only for players still in alive; eliminated players and late joiners who spectate
     * return false.
     */
    public boolean isParticipant(ServerPlayer player) {
        return hasActiveRound() && alive.contains(player.m_20148_());
    }

    public boolean isRoundSpectator(ServerPlayer player) {
        return hasActiveRound() && spectators.contains(player.m_20148_());
    }

    public boolean isRespawning(ServerPlayer player) {
        return respawnWaiting.contains(player.m_20148_());
    }

    /**
     * A reservation counts only while looting runs, the player is still alive in the round and the
     * saved key equals the current one; keys are saved only during looting, and outside it
     * lootPhaseKey() is empty, so no reservation matches.
     */
    public boolean hasLootReconnectReservation(UUID id) {
        LootReconnect saved = lootReconnects.get(id);
        return saved != null && phase == Phase.LOOTING && alive.contains(id)
                && saved.phaseKey().equals(lootPhaseKey());
    }

    /**
     * Participants and spectators keep their round state; anyone else is expected to hold their
     * original state.
     */
    private boolean retainedPlayer(ServerPlayer player) {
        return isParticipant(player) || isRoundSpectator(player);
    }

    public String phaseName() {
        return phase.name().toLowerCase(Locale.ROOT);
    }

    public boolean allowStructureLoot() {
        return phase == Phase.LOOTING;
    }

    public boolean emptiesGeneratedContainers() {
        return phase == Phase.LOOTING && mode == Mode.RANDOMBLOCKS;
    }

    public boolean supplyDropsActive() {
        return phase == Phase.LOOTING && mode != Mode.RANDOMBLOCKS
                && hostSettings().supplyDropsEnabled();
    }

    public boolean allowRandomBlocks() {
        return phase == Phase.LOOTING && mode == Mode.RANDOMBLOCKS;
    }

    public String activeMode() {
        return mode.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Loot dimension id joined to the region index, e.g. index 7 gives the dimension id followed
     * by ":7"; empty outside looting or without a region.
     */
    public String lootPhaseKey() {
        return phase == Phase.LOOTING && region != null
                ? participantDimension.m_135782_() + ":" + region.index()
                : "";
    }

    /**
     * Lobby players always keep full hunger; round players do too in every phase except the
     * deathmatch.
     */
    public boolean freezesHunger(ServerPlayer player) {
        return RoundSafety.isLobby(player.m_9236_())
                || retainedPlayer(player) && phase != Phase.DEATHMATCH;
    }

    /**
     * Candidates are alive players who are online, living, not spectating, not relocating and in
     * the current round dimension, sorted by profile name so the first choice is stable.
     */
    public List<ServerPlayer> livingSpectatorTargets(ServerPlayer spectator) {
        if (!isRoundSpectator(spectator)) {
            return List.of();
        }
        return alive.stream()
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .filter(player -> player.m_6084_() && !player.m_5833_()
                        && !isRespawning(player)
                        && player.m_9236_().m_46472_().equals(roundDimension()))
                .sorted(Comparator.comparing(player -> player.m_36316_().getName()))
                .toList();
    }

    /**
     * Accepts only a target from livingSpectatorTargets and a spectator with no relocation
     * pending; the spectator is then queued to land at the fighter's current block.
     */
    public boolean spectateTarget(ServerPlayer spectator, UUID target) {
        ServerPlayer fighter = livingSpectatorTargets(spectator).stream()
                .filter(player -> player.m_20148_().equals(target))
                .findFirst()
                .orElse(null);
        if (fighter == null || isRespawning(spectator)) {
            return false;
        }
        spectatorTargets.put(spectator.m_20148_(), target);
        spectator.m_9213_(spectator);
        queueRespawn(spectator, fighter.m_20183_());
        return true;
    }

    public static boolean isRoundDimension(ResourceKey<Level> dimension) {
        return WorldTheme.owns(dimension);
    }

    public ResourceKey<Level> roundDimension() { return participantDimension; }

    /**
     * Night dimension when the NIGHT mutator is active or the arena kind has a night theme,
     * otherwise the day dimension of the active world.
     */
    private ResourceKey<Level> battlefieldDimension() {
        return activeWorld.dimension(
                activeMutator == Mutator.NIGHT || activeArena.nightTheme());
    }

    /**
     * Requires an active round, the current round dimension and a position inside the region's x
     * and z bounds; height is not checked.
     */
    public boolean isRoundLocation(ServerLevel world, BlockPos pos) {
        return hasActiveRound() && world.m_46472_().equals(roundDimension())
                && region != null && region.contains(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * A journal entry means an original state is still owed, whether or not a round is running.
     */
    public boolean hasRecovery(ServerPlayer player) {
        return journal != null && journal.contains(player.m_20148_());
    }

    /**
     * Needs both an open journal and no recorded journal error.
     */
    public boolean recoveryStorageReady() {
        return journal != null && journalError == null;
    }

    public long regionIndex() {
        return region == null ? -1 : region.index();
    }

    public HostSettings hostSettings() {
        return settingsStore.settings();
    }

    public HostSettingsStore hostSettingsStore() {
        return settingsStore;
    }

    public String selectedArena() {
        return arena.id();
    }

    public String activeArenaName() {
        return activeArena.id();
    }

    public String activeWorldName() { return activeWorld.id(); }

    /**
     * During a round the value fixed at start; while idle the host setting, so a random round's
     * value does not carry over.
     */
    public int lootRollMultiplier() {
        return hasActiveRound() ? activeLootRollMultiplier : hostSettings().lootRollMultiplier();
    }

    public String activeRoundSummary() {
        return "Mode: " + mode.name().toLowerCase(Locale.ROOT)
                + "; world: " + activeWorld.title()
                + "; loot: " + lootMinutes + " min"
                + "; loot rolls x" + lootRollMultiplier()
                + "; teams: " + teamLabel()
                + "; mutator: " + activeMutator.name().toLowerCase(Locale.ROOT)
                + "; battlefield: " + activeArena.title()
                + "; radius: " + hostSettings().arenaRadius()
                + "; card: " + (activeCard == null ? "Straight Up" : activeCard.name());
    }

    public int remainingPhaseTicks() {
        return phaseTicks;
    }

    public int playersInRound() {
        return alive.size();
    }

    /**
     * Returns true only for a lethal fall, after dealing maximum damage, and callers must then
     * check whether the round ended. Otherwise motion and fall distance are reset, health drops by
     * the penalty but not below FallPenalty.SURVIVING_HEALTH, and the penalty's slowness is
     * applied.
     */
    private boolean applyFallPenalty(ServerPlayer player) {
        FallPenalty.Penalty penalty = FallPenalty.forFall(
                player.m_21223_(), phase == Phase.DEATHMATCH);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        if (penalty.lethal()) {
            player.m_213846_(message(FallPenalty.message(penalty)));
            player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
            return true;
        }
        if (penalty.hurts()) {
            // The floor keeps a hurting penalty from killing: 6 health minus 8 damage is raised to
            // SURVIVING_HEALTH.
            player.m_21153_(Math.max(FallPenalty.SURVIVING_HEALTH, player.m_21223_() - penalty.damage()));
            player.f_19864_ = true;
        }
        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_, penalty.slownessTicks(),
                penalty.slownessAmplifier(), true, false, true));
        SoundPlayer.play(player, SoundCues.Moment.FELL_OFF);
        player.m_213846_(message(FallPenalty.message(penalty)));
        return false;
    }

    /**
     * With 1 left, the next timed tick decrements to 0 and runs the phase transition. The
     * preparing phases never count phaseTicks, so a skip there has no effect.
     */
    public void adminSkipPhase() {
        this.phaseTicks = 1;
    }

    /**
     * tick() keeps setting phaseTicks to 1 in COUNTDOWN, LOOTING and PROTECTION while the flag is
     * set, so the round runs through them to the deathmatch, where the flag clears.
     */
    public void adminRushToBattle() {
        this.rushToBattle = true;
        this.phaseTicks = 1;
    }

    /**
     * Ends the round as completed with no winners; finishCompleted ignores it while idle or
     * already in victory.
     */
    public void adminEndRound(String verdict) {
        finishCompleted(verdict, Set.of());
    }

    /**
     * Returns what the sweep confiscated from online living fighters.
     */
    public List<String> adminSweepBans() {
        return battleBans.sweepAll(everyoneInTheRound());
    }

    /**
     * Checks capacity against online living non-spectators at the moment of selection; start()
     * checks again against the actual players.
     */
    public void selectArenaBlueprint(ArenaBlueprint blueprint) {
        requireHostSettingsEditable();
        if (blueprint != null) {
            long players = server.m_6846_().m_11314_().stream()
                    .filter(player -> !player.m_5833_() && player.m_6084_()).count();
            // For example a favorite with capacity 8 is refused while 9 such players are online.
            if (players > blueprint.capacity()) {
                throw new IllegalArgumentException(
                        "This favorite supports " + blueprint.capacity()
                                + " players. Choose a fresh battlefield for this group.");
            }
        }
        this.selectedBlueprint = blueprint;
    }

    public ArenaBlueprint selectedBlueprint() { return selectedBlueprint; }

    public ArenaBlueprint lastBlueprint() { return lastBlueprint; }

    public Set<UUID> lastBlueprintParticipants() { return lastBlueprintParticipants; }

    public void requireHostSettingsEditable() {
        if (hasActiveRound()) {
            throw new IllegalStateException(
                    "Stop the current round before changing host settings.");
        }
        if (settingsError != null) {
            throw new IllegalStateException(
                    "Repair and reload host settings first: " + settingsError);
        }
    }

    /**
     * A change of arena kind or radius clears the selected favorite; other changes keep it.
     */
    public void updateHostSettings(HostSettings next) throws IOException {
        requireHostSettingsEditable();
        if (!next.arena().equals(hostSettings().arena())
                || next.arenaRadius() != hostSettings().arenaRadius()) {
            selectedBlueprint = null;
        }
        settingsStore.set(next);
        applyHostSettings();
    }

    /**
     * Refused during a round. A persistent store reloads from its file; an in-memory store left by
     * a load error is reopened from the settings path. settingsError clears only when no exception
     * escapes, so a failed reload keeps the previous store and error.
     */
    public void reloadHostSettings() throws IOException {
        if (hasActiveRound()) {
            throw new IllegalStateException(
                    "Stop the current round before reloading host settings.");
        }
        if (settingsStore.isPersistent()) {
            settingsStore.reload();
        } else if (settingsError != null) {
            settingsStore = HostSettingsStore.open(settingsPath());
        } else {
            settingsStore.reload();
        }
        settingsError = null;
        applyHostSettings();
    }

    /**
     * Resolved from the server's path for that level resource, under a sollevan folder.
     */
    private Path settingsPath() {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("sollevan/host-settings.json");
    }

    private void applyHostSettings() {
        applyRuntimeSettings(hostSettings());
    }

    /**
     * Mode and mutator names are upper-cased for valueOf, which throws IllegalArgumentException
     * for a name outside the enum; the arena goes through ArenaKind.parse.
     */
    private void applyRuntimeSettings(HostSettings settings) {
        lootMinutes = settings.lootMinutes();
        teamSize = settings.teamSize();
        mode = Mode.valueOf(settings.mode().toUpperCase(Locale.ROOT));
        mutator = Mutator.valueOf(settings.mutator().toUpperCase(Locale.ROOT));
        arena = ArenaKind.parse(settings.arena());
        battleDamagePercent = settings.battleDamagePercent();
    }

    /**
     * Runs once per server tick. Hunger, the recovery sweep and the post-round vote run even while
     * idle; then come relocations, item returns, the victory countdown, per-second elimination
     * checks, containment, supply drops and animals, preparation, battle checks and finally the
     * phase countdown. Several steps can end the round, so hasActiveRound() is checked again after
     * them.
     */
    public void tick() {
        RoundWorldWeather.tick(server);
        // Hunger stays full in the lobby and for round players in every
        // phase except the deathmatch.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_6084_() && freezesHunger(player)) {
                RoundSafety.fullHunger(player);
            }
        }
        // Uses the server tick count, which keeps running while idle, so the once-a-second
        // recovery sweep also reaches players after a round; the list is copied before recover()
        // runs.
        if (server.m_129921_() % TICKS_PER_SECOND == 0) {
            for (ServerPlayer player : List.copyOf(
                    server.m_6846_().m_11314_())) {
                // Skips players still in the round, players with no journal entry, and dead
                // players, whom the respawn hook recovers.
                if (retainedPlayer(player) || !hasRecovery(player)
                        || !player.m_6084_()) {
                    continue;
                }
                recover(player);
            }
        }
        // Runs before the idle check because the vote outlives stop().
        tickPostRoundVote();
        if (!hasActiveRound()) {
            return;
        }
        // Counts only active-round ticks and restarts at 0 in start(), so each modulo check below
        // runs in step from the round's first tick.
        tickCounter++;
        // A relocation failure finishes the round inside tickRespawns, so the round is checked
        // again.
        tickRespawns();
        if (!hasActiveRound()) {
            return;
        }
        if (tickCounter % TICKS_PER_SECOND == 0) {
            returnPendingMenuItems();
        }
        // Victory runs only the celebration, spectator containment and its 8-second countdown; at
        // zero stop() returns to idle.
        if (phase == Phase.VICTORY) {
            celebration.tick(server);
            containSpectators();
            if (--phaseTicks <= 0) {
                stop();
            } else if (phaseTicks % TICKS_PER_SECOND == 0) {
                updateBossBar();
            }
            return;
        }

        // Once a second, alive players who are offline without a reservation, or in spectator or
        // creative mode without a pending relocation, are eliminated; the copy lets eliminate()
        // change alive during the loop.
        if (tickCounter % TICKS_PER_SECOND == 0) {
            for (UUID id : new ArrayList<>(alive)) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player == null) {
                    if (!hasLootReconnectReservation(id)) {
                        eliminate(id, "left the round");
                    }
                } else if (!respawnWaiting.contains(id)
                        && (player.m_5833_() || player.m_7500_())) {
                    eliminate(id, "left the round");
                }
            }
            if (!hasActiveRound()) {
                return;
            }
            // Effects are renewed once a second here, while tickMutator's 60-tick applications
            // bridge the gaps.
            tickMutator();
        }
        containParticipants();
        containSpectators();
        if (!hasActiveRound()) {
            return;
        }
        // Only landed participants steer supply drops; offline or relocating players are skipped.
        if (supplyDropsActive()) {
            List<BlockPos> participants = alive.stream()
                    .filter(id -> !respawnWaiting.contains(id))
                    .map(server.m_6846_()::m_11259_)
                    .filter(Objects::nonNull)
                    .map(Entity::m_20183_)
                    .toList();
            supplyDrops.tick(new SupplyDropService.Context(
                            server.m_129880_(roundDimension()), region, participants,
                            SolleVanMod::loot, this::announce),
                    hostSettings().supplyDropIntervalMinutes());
        } else {
            // Outside looting, in random-block rounds or with drops disabled, any pending drop is
            // cancelled.
            supplyDrops.cancel();
        }
        // Animals spawn only in random-block rounds, checked every
        // PassiveMobPlan.CHECK_INTERVAL_TICKS, around landed living participants in the round
        // world.
        if (allowRandomBlocks() && tickCounter % PassiveMobPlan.CHECK_INTERVAL_TICKS == 0) {
            ServerLevel roundWorld = server.m_129880_(roundDimension());
            List<ServerPlayer> hosts = alive.stream()
                    .filter(id -> !respawnWaiting.contains(id))
                    .map(server.m_6846_()::m_11259_).filter(Objects::nonNull)
                    .filter(player -> player.m_6084_() && player.m_284548_() == roundWorld)
                    .toList();
            roundAnimals.tick(roundWorld, region, hosts);
        }

        // The preparing phases return here, so the countdown, battle checks and rush below do not
        // run for them.
        if (phase == Phase.PREPARING || phase == Phase.LOOT_PREPARING) {
            prepareArenaStep();
            return;
        }

        // Winner check once a second in battle; true means the round just finished.
        if (phase == Phase.DEATHMATCH && tickCounter % TICKS_PER_SECOND == 0
                && checkWinner()) {
            return;
        }

        // Every 10 ticks (20 / 2) the strength penalty is updated for each fighter.
        if (phase == Phase.DEATHMATCH && tickCounter % (TICKS_PER_SECOND / 2) == 0) {
            tickStrengthPenalty();
        }

        // Ban sweep every 40 ticks; an exception is logged and the battle continues.
        if (phase == Phase.DEATHMATCH && tickCounter % (2 * TICKS_PER_SECOND) == 0) {
            try {
                battleBans.sweepAll(everyoneInTheRound());
            } catch (RuntimeException error) {
                LogUtils.getLogger().error(
                        "Battle ban sweep failed; the battle continues unswept this tick.",
                        error);
            }
        }

        if (rushToBattle) {
            if (phase == Phase.DEATHMATCH) {
                rushToBattle = false;
            } else if (phase == Phase.COUNTDOWN || phase == Phase.LOOTING
                    || phase == Phase.PROTECTION) {
                phaseTicks = 1;
            }
        }

        // The decrement comes before the border tick: a 10-minute battle has phaseTotalTicks
        // 12,000, so the border first sees 12,000 - 11,999 = 1 elapsed tick.
        phaseTicks--;
        if (phase == Phase.DEATHMATCH) {
            battleBorder.tick(phaseTotalTicks - phaseTicks, borderAnnouncer);
        }
        // Timed phases end here; victory ended earlier in the method and the preparing phases
        // never reach this point.
        if (phaseTicks <= 0) {
            switch (phase) {
                case COUNTDOWN -> beginLooting();
                case LOOTING -> beginArenaPreparation();
                case PROTECTION -> beginDeathmatch();
                // Solo practice that runs out the clock has survived; a multiplayer battle that
                // runs out is a draw, recorded with no winners.
                case DEATHMATCH -> finishCompleted(startingPlayers == 1
                        ? "Practice complete! You survived the battlefield."
                        : "Round drawn: the battle time limit expired.", Set.of());
                default -> {
                }
            }
            return;
        }
        // Once per remaining second. COUNTDOWN and PROTECTION show every second as a title with a
        // tick sound; LOOTING and DEATHMATCH warn only on seconds RoundRules.shouldWarn picks.
        if (phaseTicks % TICKS_PER_SECOND == 0) {
            updateBossBar();
            int seconds = phaseTicks / TICKS_PER_SECOND;
            if (phase == Phase.COUNTDOWN || phase == Phase.PROTECTION) {
                pulse(Integer.toString(seconds),
                        phase == Phase.COUNTDOWN ? "Looting begins" : "Battle begins",
                        false);
                cue(phase == Phase.COUNTDOWN
                        ? SoundCues.Moment.COUNTDOWN_TICK
                        : SoundCues.Moment.BATTLE_WARNING);
            } else if (RoundRules.shouldWarn(seconds)) {
                // Above ten seconds the warning goes to the action bar as formatted time; at ten
                // or fewer it becomes a title with a sound, so 5 seconds of looting shows "5" over
                // "Battlefield soon".
                if (seconds > 10) {
                    actionBar((phase == Phase.LOOTING ? "Loot time remaining: "
                            : "Battle time remaining: ") + RoundRules.formatTime(seconds));
                }
                if (seconds <= 10) {
                    pulse(Integer.toString(seconds),
                            phase == Phase.LOOTING ? "Battlefield soon" : "Battle time remaining", true);
                }
            }
        }
    }

    /**
     * Resets to idle in a fixed order: celebrations, battle health, relocations and preparation
     * tasks close first, then every journaled player who is online and living is recovered, and
     * only after that teams, alive and spawns are cleared. It sets the loot dimension's border
     * back to the overworld's and reapplies host settings, undoing random-round values. The
     * post-round vote keeps running.
     */
    public void stop() {
        celebration.cancel(server);
        recap.cancel();
        for (UUID id : teams.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) BattleHealth.clear(player);
        }
        for (RespawnPreparation pending : respawnPreparations.values()) {
            pending.close();
        }
        respawnPreparations.clear();
        respawnWaiting.clear();
        deathLoadouts.clear();
        battleDeaths.clear();
        spectators.clear();
        lootReconnects.clear();
        reconnectLandings.clear();
        deathReturns.clear();
        rescues.clear();
        automaticRescues.clear();
        deathLocations.clear();
        spectatorTargets.clear();
        starterGiven.clear();
        lootStarted = false;
        if (preparation != null) { preparation.close(); preparation = null; }
        preparationBeganAtTick = 0;
        scatterTransferredAtTick = null;
        scatterReleasedAtTick = null;
        clearScatterFences();
        if (constructedArena != null) {
            constructedArena.close();
            constructedArena = null;
        }
        supplyDrops.cancel();
        // Animals are removed from the day dimension of the active world, where looting takes
        // place.
        roundAnimals.clear(server.m_129880_(activeWorld.dimension(false)));
        strengthPenalty.clearAll(server);
        battleBorder.reset(server);
        mutatorEligible.clear();
        activeMutator = Mutator.OFF;
        activeCard = ChallengeCards.plain();
        wildEffectId = null;
        bossBar.m_7706_();
        bossBar.m_8321_(false);
        // Offline or dead journaled players keep their entries and recover later through login,
        // the idle sweep or the respawn hook.
        if (journal != null) {
            for (UUID id : journal.pendingPlayers()) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player != null && player.m_6084_()) {
                    recover(player);
                }
            }
        }
        teams.clear();
        playerNames.clear();
        alive.clear();
        arenaSpawns.clear();
        explorationSpawns.clear();
        pendingKills.clear();
        pendingDeaths.clear();
        pendingCoins.clear();
        battleKits.clear();
        killedByName.clear();
        combatLog.clearAll();
        rushToBattle = false;
        balance.beginRound();
        killStreakLootBumps.clear();
        lastSafePositions.clear();
        // configureRoundBorder fitted the loot dimension's border to the region, so it is set back
        // to the overworld's centre and size.
        if (region != null) {
            ServerLevel lootWorld = server.m_129880_(activeWorld.dimension(false));
            if (lootWorld != null) {
                WorldBorder source = server.m_129783_().m_6857_();
                lootWorld.m_6857_().m_61949_(source.m_6347_(), source.m_6345_());
                lootWorld.m_6857_().m_61917_(source.m_61959_());
            }
        }
        region = null;
        activeRoundId = "";
        battlefieldRegion = null;
        activeArena = ArenaKind.NATURAL;
        activeBlueprint = null;
        activeWorld = WorldTheme.TEMPERATE;
        participantDimension = ROUND_DIMENSION;
        activeLootRollMultiplier = 1;
        phase = Phase.IDLE;
        phaseTicks = 0;
        phaseTotalTicks = 0;
        applyHostSettings();
    }

    public void onDeath(ServerPlayer player) {
        onDeath(player, null);
    }

    /**
     * Only participants count. Outside the deathmatch a death is reversible: round gear is
     * captured and restored on respawn. In the deathmatch, crafting and cursor items are captured,
     * a qualifying killer is credited, and the victim becomes a spectator and is eliminated.
     */
    public void onDeath(ServerPlayer player, Entity attacker) {
        if (!isParticipant(player)) {
            return;
        }
        UUID id = player.m_20148_();
        if (phase != Phase.DEATHMATCH) {
            // An entry already exists, so this is a repeated death event before respawn and is
            // ignored.
            if (deathLoadouts.containsKey(id)) {
                return;
            }
            if (phase == Phase.LOOTING) {
                deathLocations.put(id, player.m_20183_());
                // Each loot-phase death is recorded for the rescue rule, which may schedule a
                // rescue for the next respawn.
                if (rescues.recordDeath(id, server.m_129921_())) {
                    automaticRescues.add(id);
                }
            }
            try {
                // Items still queued for return are folded into the snapshot and the queue is
                // emptied, so they come back with the restored gear.
                deathLoadouts.put(id, new RoundDeathSnapshot(
                        player, deathReturns.getOrDefault(id, List.of())));
                deathReturns.remove(id);
                respawnWaiting.add(id);
                player.m_213846_(message(
                        "Your round gear and experience are safe. Respawn to continue looting."));
            } catch (RuntimeException error) {
                LogUtils.getLogger().error(
                        "Round death snapshot failed; original lobby recovery retained.", error);
                // A snapshot failure cancels the whole round; the journal still holds everyone's
                // original state.
                finish("Round cancelled: a respawn adapter could not preserve the round loadout. Original gear remains protected.");
            }
            return;
        }

        try {
            // Crafting-grid and cursor stacks are appended to anything already queued rather than
            // being lost.
            List<ItemStack> held = RoundDeathSnapshot.captureMenuReturns(player);
            if (!held.isEmpty()) {
                List<ItemStack> queued = new ArrayList<>(deathReturns.getOrDefault(id, List.of()));
                queued.addAll(held);
                deathReturns.put(id, queued);
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Battle menu capture failed; original lobby recovery retained.", error);
            finish("Round cancelled: battle menu items could not be safely released. Original gear remains protected.");
            return;
        }

        ServerPlayer killer = playerOwner(attacker);
        // A kill counts only in a multiplayer deathmatch by a living, non-creative, non-spectating
        // participant on another team; kills by projectiles or tamed animals credit their owner.
        if (phase == Phase.DEATHMATCH && startingPlayers >= 2
                && killer != null && isParticipant(killer) && killer.m_6084_()
                && !killer.m_7500_() && !killer.m_5833_()
                && !teams.get(player.m_20148_()).equals(teams.get(killer.m_20148_()))) {
            // merge returns the new total, so the streak passed on is the number of earlier kills:
            // a first kill gives 0, a third gives 2.
            int streak = pendingKills.merge(killer.m_20148_(), 1, Integer::sum) - 1;
            grantKillReward(killer, streak);
            killedByName.put(id, killer.m_36316_().getName());
            // The victim will follow their killer while spectating.
            spectatorTargets.put(id, killer.m_20148_());
            ResourceLocation weapon = ForgeRegistries.ITEMS.getKey(killer.m_21205_().m_41720_());
            balance.kill(killer.m_20148_(), id,
                    weapon == null ? "unarmed" : weapon.toString(),
                    server.m_129921_(), killer.m_20270_(player));
        }

        // Deaths are tallied only in multiplayer battles; solo practice records none.
        if (phase == Phase.DEATHMATCH && startingPlayers >= 2) {
            pendingDeaths.merge(id, 1, Integer::sum);
        }

        // battleDeaths makes completeBattleDrops build the drops, and the spectator mark comes
        // before eliminate(), which then puts the victim back on the boss bar.
        battleDeaths.add(id);
        spectators.add(id);
        eliminate(id, "was eliminated and can spectate after respawning");
    }

    /**
     * Drops are suppressed while a death snapshot exists, and for journaled players who die
     * outside every round dimension.
     */
    public boolean suppressDeathDrops(ServerPlayer player) {
        return deathLoadouts.containsKey(player.m_20148_())
                || hasRecovery(player)
                        && !isRoundDimension(player.m_9236_().m_46472_());
    }

    /**
     * RoundDeathSnapshot decides whether the tossed stack belongs to a pending respawn.
     */
    public boolean captureRespawnToss(ItemTossEvent event) {
        return RoundDeathSnapshot.captureMenuToss(event);
    }

    /**
     * Acts only when interaction is blocked for the player at their own position. The stack is
     * pushed back into the inventory; for journaled players and participants the toss is cancelled
     * and any leftover queued for later return.
     */
    public void captureProtectedToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !shouldBlockInteraction(player, player.m_20183_())) {
            return;
        }
        List<ItemStack> remaining = RoundDeathSnapshot.returnToInventory(
                player, List.of(event.getEntity().m_32055_()));
        if (remaining.isEmpty() || hasRecovery(player) || isParticipant(player)) {
            // The toss is undone: the item is back in the inventory, or queued
            // for return when space opens.
            event.setCanceled(true);
            event.getEntity().m_146870_();
            if (!remaining.isEmpty()) {
                ArrayList<ItemStack> queued = new ArrayList<>(
                        deathReturns.getOrDefault(player.m_20148_(), List.of()));
                queued.addAll(remaining);
                deathReturns.put(player.m_20148_(), queued);
            }
        } else {
            // For a player neither journaled nor in the round, the part that fit stays in the
            // inventory and the dropped entity keeps only the first leftover stack.
            event.getEntity().m_32045_(remaining.get(0));
        }
    }

    /**
     * Builds a deathmatch victim's drops from leftover accessories, queued returns and every
     * inventory stack except lobby buttons, then empties the inventory.
     */
    public void completeBattleDrops(
            ServerPlayer player,
            Collection<ItemEntity> drops) {
        // remove() is false for deaths outside the deathmatch and for a second call, so drops are
        // built once per battle death.
        if (!battleDeaths.remove(player.m_20148_())) {
            return;
        }
        try {
            List<ItemStack> remaining =
                    OptionalPlayerState.takeRemainingDeathAccessories(player);
            List<ItemStack> queued = deathReturns.remove(player.m_20148_());
            if (queued != null) remaining.addAll(queued);
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack item = player.m_150109_().m_8020_(slot);
                if (!item.m_41619_() && !LobbyHotbarService.isButton(item)) {
                    remaining.add(item.m_41777_());
                }
            }
            player.m_150109_().m_6211_();
            for (ItemStack item : remaining) {
                drops.add(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), item));
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().error(
                    "Battle accessory drop adapter failed; original lobby state remains journaled.",
                    error);
            // The journal still holds the original state, so cancelling restores it.
            finish("Round cancelled: battle equipment could not be safely released. Original gear remains protected.");
        }
    }

    /**
     * Three outcomes. An eligible looter keeps a reservation at their spot. A player who leaves
     * again before their reconnect landing finished keeps that same reservation. Everyone else
     * loses all per-player round state, is eliminated if still alive, with combat-log credit in
     * battle, and is recovered if living.
     */
    public void onLogout(ServerPlayer player) {
        if (canRetainLootPlayer(player)) {
            lootReconnects.put(player.m_20148_(), new LootReconnect(
                    lootPhaseKey(), player.m_20182_(), player.m_146908_(), player.m_146909_()));
            bossBar.m_6539_(player);
            announce(player.m_36316_().getName()
                    + " disconnected. Their place is reserved until looting ends.");
            return;
        }
        LootReconnect returning = reconnectLandings.get(player.m_20148_());
        if (returning != null && canKeepInterruptedReconnect(player, returning)) {
            // The pending landing is closed and the reservation re-registered, so the next login
            // starts the landing again.
            clearRespawn(player.m_20148_());
            lootReconnects.put(player.m_20148_(), returning);
            bossBar.m_6539_(player);
            return;
        }
        lootReconnects.remove(player.m_20148_());
        clearRespawn(player.m_20148_());
        clearScatterFence(player.m_20148_());
        deathReturns.remove(player.m_20148_());
        automaticRescues.remove(player.m_20148_());
        deathLocations.remove(player.m_20148_());
        spectatorTargets.remove(player.m_20148_());
        rescues.clear(player.m_20148_());
        spectators.remove(player.m_20148_());
        battleDeaths.remove(player.m_20148_());
        bossBar.m_6539_(player);
        if (isParticipant(player)) {
            settleCombatLog(player, "disconnected mid-fight");
            eliminate(player.m_20148_(), "disconnected and was eliminated");
        }
        // A dead player is not recovered here; login or the respawn hook does it later.
        if (player.m_6084_()) {
            recover(player);
        }
    }

    /**
     * A valid loot reservation resumes the round. Otherwise journaled state is restored, anyone
     * left in a round dimension is moved out, and a living newcomer during a round joins as a
     * spectator.
     */
    public void onLogin(ServerPlayer player) {
        if (resumeLooting(player)) {
            return;
        }
        recover(player);
        ejectOutsider(player);
        // Round death waypoints must not outlive the round on the client.
        if (!retainedPlayer(player) && !hasRecovery(player)) {
            RoundClientSignals.clearRoundDeathWaypoints(player);
        }
        if (hasActiveRound() && !retainedPlayer(player) && !hasRecovery(player)
                && player.m_6084_()) {
            joinSpectating(player);
        }
    }

    /**
     * Every listed condition must hold: looting, alive in the round, not spectating or creative,
     * no pending relocation, snapshot or battle death, no managed move or scatter fence, inside
     * the round region, and a journal entry not yet marked restored.
     */
    private boolean canRetainLootPlayer(ServerPlayer player) {
        UUID id = player.m_20148_();
        VanillaPlayerSnapshot original = journal == null ? null : journal.get(id);
        return phase == Phase.LOOTING && isParticipant(player) && player.m_6084_()
                && !player.m_5833_() && !player.m_7500_()
                && !spectators.contains(id) && !respawnWaiting.contains(id)
                && !respawnPreparations.containsKey(id) && !deathLoadouts.containsKey(id)
                && !battleDeaths.contains(id) && !managedTransfer && !player.m_8958_()
                && !scatterFences.containsKey(id) && !scatterRechecks.containsKey(id)
                && isRoundLocation(player.m_284548_(), player.m_20183_())
                && original != null && !original.restoredMarker(player.getPersistentData());
    }

    /**
     * Omits the relocation, managed-move, fence and region checks of canRetainLootPlayer, since
     * this player's landing is still running, but still needs the same loot key and the current
     * round dimension.
     */
    private boolean canKeepInterruptedReconnect(ServerPlayer player, LootReconnect returning) {
        UUID id = player.m_20148_();
        VanillaPlayerSnapshot original = journal == null ? null : journal.get(id);
        return phase == Phase.LOOTING && returning.phaseKey().equals(lootPhaseKey())
                && isParticipant(player) && player.m_6084_() && !player.m_5833_()
                && !player.m_7500_() && !spectators.contains(id)
                && !deathLoadouts.containsKey(id) && !battleDeaths.contains(id)
                && isRoundDimension(player.m_9236_().m_46472_())
                && player.m_9236_().m_46472_().equals(roundDimension()) && original != null
                && !original.restoredMarker(player.getPersistentData());
    }

    /**
     * The reservation is consumed either way. A stale key or ineligible player is eliminated if
     * alive and then handled as a normal login; a valid one gets the saved view direction back and
     * a landing queued at the saved position.
     */
    private boolean resumeLooting(ServerPlayer player) {
        UUID id = player.m_20148_();
        LootReconnect saved = lootReconnects.remove(id);
        if (saved == null) return false;
        if (!saved.phaseKey().equals(lootPhaseKey()) || !canRetainLootPlayer(player)) {
            if (isParticipant(player)) eliminate(id, "could not return before looting ended");
            return false;
        }
        try {
            player.m_146922_(saved.yaw());
            player.m_146926_(saved.pitch());
            // The landing goes through a relocation preparation instead of a direct move, so the
            // saved spot is checked again before arrival.
            queueRespawn(player, BlockPos.m_274446_(saved.position()));
            reconnectLandings.put(id, saved);
            bossBar.m_6543_(player);
            player.m_213846_(message("Welcome back! Your team and loot are kept. Returning you safely to your looting spot."));
        } catch (RuntimeException error) {
            respawnFailed(error);
        }
        return true;
    }

    /**
     * The original state is journaled before the player is cleaned, so any failure can restore it.
     * The mode change is verified, and the spectator is sent to the first living fighter by name.
     */
    private void joinSpectating(ServerPlayer player) {
        try {
            journal.capture(player);
            VanillaPlayerSnapshot.cleanForRound(player);
            player.m_143403_(GameType.SPECTATOR);
            if (!player.m_5833_()) {
                throw new IllegalStateException("Another mod prevented spectator mode.");
            }
            spectators.add(player.m_20148_());
            bossBar.m_6543_(player);
            ServerPlayer target = livingSpectatorTargets(player).stream().findFirst().orElse(null);
            if (target != null) spectateTarget(player, target.m_20148_());
            player.m_213846_(message(
                    "Round in progress: you are spectating. Open the spectator selector to follow a living player. Your original gear returns afterward."));
        } catch (IOException | RuntimeException error) {
            spectators.remove(player.m_20148_());
            bossBar.m_6539_(player);
            recover(player);
            LogUtils.getLogger().error(
                    "Late-join spectator preparation failed; original player state remains protected.",
                    error);
        }
    }

    /**
     * Spectators are emptied, put back into spectator mode and sent to their arena spawn or
     * remembered position. Participants with a snapshot get their round gear back and are
     * relocated; anyone else is recovered and moved out of round dimensions.
     */
    public void onRespawn(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (isRoundSpectator(player)) {
            try {
                player.m_150109_().m_6211_();
                OptionalPlayerState.clearRespawnEquipment(player);
                player.m_150109_().m_6211_();
                player.m_36327_().m_6211_();
                player.m_143403_(GameType.SPECTATOR);
                if (!player.m_5833_()) {
                    throw new IllegalStateException("Another mod prevented spectator mode.");
                }
                // With both positions missing, queueRespawn throws and respawnFailed cancels the
                // round.
                queueRespawn(player, arenaSpawns.getOrDefault(id, lastSafePositions.get(id)));
                bossBar.m_6543_(player);
                player.m_213846_(message(
                        "You are spectating until the round ends. Your original gear returns afterward."));
            } catch (RuntimeException error) {
                respawnFailed(error);
            }
            return;
        }

        RoundDeathSnapshot saved = deathLoadouts.remove(id);
        if (!isParticipant(player) || saved == null) {
            recover(player);
            ejectOutsider(player);
            return;
        }

        try {
            List<ItemStack> pendingItems = saved.restore(player);
            // A deathmatch respawn restarts full hunger and battle health.
            if (phase == Phase.DEATHMATCH) {
                RoundSafety.fullHunger(player);
                BattleHealth.start(player);
            }
            if (!pendingItems.isEmpty()) {
                deathReturns.put(id, pendingItems);
                player.m_213846_(message(
                        "Your crafting/cursor items are safe and will return as inventory space opens."));
            }
            bossBar.m_6543_(player);
            // Before the first scatter nobody has a round position yet, so the waiting mark is
            // removed and the player stays where they respawned.
            if (phase == Phase.LOOT_PREPARING && scatterTransferredAtTick == null) {
                respawnWaiting.remove(id);
                return;
            }
            // The rescue flag is consumed here; the origin is the death spot, else the remembered
            // position, else the respawn point.
            if (phase == Phase.LOOTING && automaticRescues.remove(id)) {
                queueLootRescue(player, deathLocations.getOrDefault(
                        id, lastSafePositions.getOrDefault(id, player.m_20183_())));
                player.m_213846_(message(
                        "Death-loop rescue: finding safe ground about 100 blocks away. Your loot is safe."));
            } else {
                // Null when the player has neither a remembered position nor an arena spawn, in
                // which case queueRespawn throws.
                queueRespawn(player, lastSafePositions.getOrDefault(id, arenaSpawns.get(id)));
            }
        } catch (RuntimeException error) {
            respawnFailed(error);
        }
    }

    /**
     * Throws without a preferred point. The battle flag picks both the fallback map and the search
     * area: arena spawns within battlefieldRegion during protection, deathmatch, victory and the
     * battle scatter; loot spawns within the region otherwise.
     */
    private void queueRespawn(ServerPlayer player, BlockPos preferred) {
        if (preferred == null) {
            throw new IllegalStateException("No remembered safe round point is available.");
        }
        RespawnPreparation previous = respawnPreparations.remove(player.m_20148_());
        if (previous != null) previous.close();
        respawnWaiting.add(player.m_20148_());
        boolean battle = phase == Phase.PROTECTION || phase == Phase.DEATHMATCH
                || phase == Phase.VICTORY
                || phase == Phase.PREPARING && scatterTransferredAtTick != null;
        // Battle phases fall back to the arena spawn, looting to the
        // exploration spawn.
        BlockPos fallback = (battle ? arenaSpawns : explorationSpawns).get(player.m_20148_());
        ServerLevel world = server.m_129880_(roundDimension());
        boolean scatter = scatterTransferredAtTick != null
                && (phase == Phase.LOOT_PREPARING || phase == Phase.PREPARING);
        // Scatter landings keep players apart by 6 blocks in the loot scatter and 12 in the battle
        // scatter; other relocations use no spacing.
        int spacing = scatter ? phase == Phase.LOOT_PREPARING ? 6 : 12 : 0;
        // Scatter landings count their timing from the scatter's start tick; other relocations
        // start at the current tick.
        int began = scatter ? scatterTransferredAtTick : server.m_129921_();
        respawnPreparations.put(player.m_20148_(), new RespawnPreparation(
                world, battle && battlefieldRegion != null ? battlefieldRegion : region,
                preferred, fallback, isRoundSpectator(player), began,
                position -> separatedRelocation(player.m_20148_(), world, position, spacing)));
    }

    /**
     * Open only to living participants during looting with no relocation pending and no cooldown
     * left.
     */
    private int stuck(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (phase != Phase.LOOTING || !isParticipant(player)) {
            return fail(source, "/stuck is available only to living players during the looting phase.");
        }
        if (!player.m_6084_() || isRespawning(player)) {
            return fail(source, "Your safe landing is already being prepared, or you need to respawn first.");
        }
        int wait = rescues.cooldownRemaining(player.m_20148_(), server.m_129921_());
        if (wait > 0) {
            // Rounds remaining ticks up to whole seconds: 21 ticks shows (21 + 19) / 20 = 2
            // seconds.
            return fail(source, "Safe relocation is ready again in "
                    + ((wait + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND) + " seconds.");
        }
        queueLootRescue(player, player.m_20183_());
        return success(source, "Finding safe ground about 100 blocks away. Your inventory stays with you.");
    }

    /**
     * Builds up to 16 search anchors on two rings around the origin, 108 and 144 blocks out, 8
     * spokes each 45 degrees apart, turned by a random angle. The landing must also be at least
     * RoundRescueRules.MIN_DISTANCE from the origin horizontally and needs dry stability. Using it
     * starts the cooldown.
     */
    private void queueLootRescue(ServerPlayer player, BlockPos origin) {
        if (phase != Phase.LOOTING || region == null) {
            throw new IllegalStateException("Loot rescue is outside the looting phase.");
        }
        List<BlockPos> anchors = new ArrayList<>();
        double rotation = random.nextDouble() * Math.PI * 2.0;
        for (int radius : new int[] {108, 144}) {
            for (int spoke = 0; spoke < 8; spoke++) {
                double angle = rotation + spoke * Math.PI / 4.0;
                // With rotation 0, spoke 0 on the 108 ring lands 108 blocks along +x and spoke 2
                // lands 108 along +z.
                BlockPos point = origin.m_7918_(
                        (int) Math.round(Math.cos(angle) * radius),
                        0,
                        (int) Math.round(Math.sin(angle) * radius));
                // Keeps an anchor only if both corners of a box 14 blocks around it lie in the
                // region, keeping the search around it inside the round.
                if (region.contains(point.m_123341_() - 14, point.m_123343_() - 14)
                        && region.contains(point.m_123341_() + 14, point.m_123343_() + 14)) {
                    anchors.add(point);
                }
            }
        }
        if (anchors.isEmpty()) {
            throw new IllegalStateException("No rescue search area fits inside this round.");
        }
        RespawnPreparation old = respawnPreparations.remove(player.m_20148_());
        if (old != null) old.close();
        respawnWaiting.add(player.m_20148_());
        player.m_20095_();
        player.f_19789_ = 0.0F;
        RespawnPreparation pending = new RespawnPreparation(
                server.m_129880_(roundDimension()), region, anchors, false,
                server.m_129921_(),
                position -> horizontalDistanceSquared(position, origin) >= RoundRescueRules.MIN_DISTANCE * RoundRescueRules.MIN_DISTANCE);
        pending.requireDryStability();
        respawnPreparations.put(player.m_20148_(), pending);
        rescues.used(player.m_20148_(), server.m_129921_());
    }

    /**
     * Squared x/z distance computed in doubles, so subtracting coordinates cannot overflow int.
     */
    private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
        double dx = (double) first.m_123341_() - second.m_123341_();
        double dz = (double) first.m_123343_() - second.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Accepts a landing only if it is at least spacing blocks from every other alive player's
     * planned spawn and from each living one in the same world, comparing squared distances: with
     * spacing 12, a point 11 blocks away (121 < 144) is refused.
     */
    private boolean separatedRelocation(UUID id, ServerLevel world, BlockPos position, int spacing) {
        if (spacing == 0) return true;
        for (UUID other : alive) {
            if (other.equals(id)) continue;
            BlockPos planned = arenaSpawns.get(other);
            if (planned != null && planned.m_123331_(position) < spacing * spacing) return false;
            ServerPlayer member = server.m_6846_().m_11259_(other);
            if (member != null && member.m_6084_() && member.m_284548_() == world
                    && member.m_20183_().m_123331_(position) < spacing * spacing) return false;
        }
        return true;
    }

    /**
     * Advances every pending relocation. A player who went offline or left the round is dropped.
     * Once a landing spot exists, a first pass moves the player there; later passes wait for the
     * handoff, record the position, clear the entry and give any missing starter kit.
     */
    private void tickRespawns() {
        // Iterates a copy because clearRespawn removes entries during the loop.
        for (UUID id : List.copyOf(respawnPreparations.keySet())) {
            RespawnPreparation pending = respawnPreparations.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null || !retainedPlayer(player)) {
                clearRespawn(id);
                continue;
            }
            try {
                ServerPlayer loadingSource = player;
                // For a spectator whose target world has that game rule off, the landing is driven
                // from a living fighter inside the search area who owns their landing chunk, with
                // the spectator's followed target sorted first.
                boolean borrowedSpectator = player.m_5833_()
                        && !pending.world().m_46469_()
                                .m_46207_(GameRules.f_46146_);
                if (borrowedSpectator) {
                    ServerPlayer fighter = alive.stream()
                            .map(server.m_6846_()::m_11259_)
                            .filter(candidate -> candidate != null
                                    && candidate.m_6084_()
                                    && !candidate.m_5833_()
                                    && candidate.m_284548_() == pending.world()
                                    && pending.contains(candidate.m_20183_())
                                    && PlayerChunkOwnership.ownsLanding(
                                            candidate, pending.world(),
                                            candidate.m_20183_()))
                            .sorted(Comparator.comparingInt(
                                    candidate -> candidate.m_20148_().equals(
                                            spectatorTargets.get(id)) ? 0 : 1))
                            .findFirst().orElse(null);
                    if (fighter == null) {
                        // With nobody alive to follow, the spectator's round state is dropped and
                        // the original state restored.
                        if (alive.isEmpty()) {
                            clearRespawn(id);
                            spectators.remove(id);
                            battleDeaths.remove(id);
                            bossBar.m_6539_(player);
                            deathReturns.remove(id);
                            lastSafePositions.remove(id);
                            // Nobody is left to follow: drop the round state
                            // and restore the original.
                            recover(player);
                            continue;
                        }
                        // With fighters alive but none usable yet, the preparation waits; any
                        // failure it reports still ends the round.
                        pending.tick(false);
                        if (pending.failure() != null) {
                            throw new IllegalStateException(pending.failure());
                        }
                        continue;
                    }
                    // The preparation follows the fighter's block, and the handoff below is
                    // checked against the fighter instead of the spectator.
                    pending.followLoadedSpectator(fighter.m_20183_());
                    loadingSource = fighter;
                }
                pending.tick(!borrowedSpectator);
                if (pending.failure() != null) {
                    throw new IllegalStateException(pending.failure());
                }
                if (pending.safe() != null && player.m_6084_()) {
                    if (!pending.transferred()) {
                        // The landing is checked again just before the move; a failed check waits
                        // for a later tick.
                        if (!pending.revalidateLanding(player)) continue;
                        LootReconnect returning = reconnectLandings.get(id);
                        // A returning looter lands on the exact saved coordinates and view only if
                        // the prepared block is the saved block and the world check on the
                        // player's box shifted to that spot passes; otherwise they land on the
                        // block centre.
                        if (returning != null && returning.phaseKey().equals(lootPhaseKey())
                                && pending.safe().equals(BlockPos.m_274446_(returning.position()))
                                && pending.world().m_45756_(player,
                                        player.m_20191_().m_82383_(returning.position().m_82546_(player.m_20182_())))) {
                            transfer(player, pending.world(), returning.position(), returning.yaw(), returning.pitch());
                        } else {
                            transfer(player, pending.world(), pending.safe());
                        }
                        // Not being in the target world afterwards means another handler blocked
                        // the move, and the round is cancelled.
                        if (player.m_284548_() != pending.world()) {
                            throw new IllegalStateException("Another mod prevented the safe respawn transfer.");
                        }
                        pending.markTransferred();
                        continue;
                    }
                    // A borrowed-loading spectator who drifted off the landing block is put back
                    // before the handoff check.
                    if (borrowedSpectator && !player.m_20183_().equals(pending.safe())) {
                        transfer(player, pending.world(), pending.safe());
                    }
                    if (!pending.handoffComplete(player, loadingSource)) {
                        continue;
                    }
                    // The landing becomes the remembered position; during a scatter it also
                    // replaces the planned spawn, and in the loot scatter the loot spawn as well.
                    lastSafePositions.put(id, player.m_20183_());
                    if (scatterTransferredAtTick != null
                            && (phase == Phase.LOOT_PREPARING || phase == Phase.PREPARING)) {
                        arenaSpawns.put(id, player.m_20183_());
                        if (phase == Phase.LOOT_PREPARING) {
                            explorationSpawns.put(id, player.m_20183_());
                        }
                    }
                    clearRespawn(id);
                    // Players landing after looting began get the starter kit; grantStarter
                    // ignores repeats.
                    if (lootStarted && isParticipant(player)) {
                        grantStarter(player);
                    }
                }
            } catch (RuntimeException error) {
                // respawnFailed stops the round, which clears respawnPreparations, so the loop
                // must end.
                respawnFailed(error);
                return;
            }
        }
    }

    /**
     * Also forgets the death snapshot and any reconnect landing, so a cleared player is not
     * restored or landed again later.
     */
    private void clearRespawn(UUID id) {
        RespawnPreparation pending = respawnPreparations.remove(id);
        if (pending != null) pending.close();
        respawnWaiting.remove(id);
        deathLoadouts.remove(id);
        reconnectLandings.remove(id);
    }

    /**
     * Skips offline, dead, eliminated and relocating players; the key copy lets entries be removed
     * during the loop. A partial return keeps only the leftover stacks.
     */
    private void returnPendingMenuItems() {
        for (UUID id : List.copyOf(deathReturns.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null || !player.m_6084_() || !isParticipant(player)
                    || respawnWaiting.contains(id)) {
                continue;
            }
            try {
                List<ItemStack> remaining = RoundDeathSnapshot.returnToInventory(
                        player, deathReturns.get(id));
                if (remaining.isEmpty()) {
                    deathReturns.remove(id);
                } else {
                    deathReturns.put(id, remaining);
                }
            } catch (RuntimeException error) {
                respawnFailed(error);
                return;
            }
        }
    }

    /**
     * Any relocation or item-return failure cancels the whole round and restores everyone from the
     * journal.
     */
    private void respawnFailed(RuntimeException error) {
        LogUtils.getLogger().error(
                "Safe round respawn failed; returning everyone through the original journal.",
                error);
        finish("Round cancelled: safe respawn could not finish. Original gear is restored.");
    }

    /**
     * Ignores moves made by transfer(); otherwise a journaled player outside the round is restored
     * at once, and anyone left in a round dimension is ejected.
     */
    public void onDimensionChanged(ServerPlayer player) {
        if (managedTransfer) {
            return;
        }
        if (hasRecovery(player) && !retainedPlayer(player)) {
            // A journaled player outside the round gets their original state
            // back right away.
            recover(player);
        }
        ejectOutsider(player);
    }

    /**
     * Outside managed moves, blocks every trip out of or into a round dimension and any trip by a
     * journaled player.
     */
    public boolean shouldBlockDimensionTravel(
            Entity entity,
            ResourceKey<Level> destination) {
        return !managedTransfer && (isRoundDimension(entity.m_9236_().m_46472_())
                || isRoundDimension(destination)
                || entity instanceof ServerPlayer player && hasRecovery(player));
    }

    /**
     * True means blocked. Relocating players, spectators and all round players in victory are
     * always blocked. Outside round dimensions only journaled participants are blocked. Inside
     * them, only participants in the current round dimension, within the region, during LOOTING or
     * DEATHMATCH may act.
     */
    public boolean shouldBlockInteraction(ServerPlayer player, BlockPos position) {
        if (respawnWaiting.contains(player.m_20148_())
                || isRoundSpectator(player)
                || phase == Phase.VICTORY && retainedPlayer(player)) return true;
        if (!isRoundDimension(player.m_9236_().m_46472_())) {
            return hasRecovery(player) && isParticipant(player);
        }
        return !player.m_9236_().m_46472_().equals(roundDimension())
                || !isParticipant(player)
                || region == null
                || !region.contains(position.m_123341_(), position.m_123343_())
                || phase == Phase.COUNTDOWN
                || phase == Phase.LOOT_PREPARING
                || phase == Phase.PREPARING
                || phase == Phase.PROTECTION;
    }

    /**
     * True cancels the hit. Spectators, relocating players and round players in victory neither
     * take nor deal damage, round players and outsiders cannot hurt each other, and hits involving
     * a creative round player are cancelled. Round victims are immune in preparing, countdown and
     * protection phases, to all players while looting, and to teammates in battle; non-player
     * damage passes in looting and battle.
     */
    public boolean blockDamage(ServerPlayer victim, Entity attacker) {
        if (!hasActiveRound()) {
            return false;
        }
        if (isRoundSpectator(victim) || respawnWaiting.contains(victim.m_20148_())
                || phase == Phase.VICTORY && retainedPlayer(victim)) return true;
        boolean victimPlaying = alive.contains(victim.m_20148_());
        ServerPlayer attackingPlayer = playerOwner(attacker);
        if (attackingPlayer != null && (isRoundSpectator(attackingPlayer)
                || respawnWaiting.contains(attackingPlayer.m_20148_())
                || phase == Phase.VICTORY && retainedPlayer(attackingPlayer))) return true;
        boolean attackerPlaying = attackingPlayer != null
                && alive.contains(attackingPlayer.m_20148_());
        // Exactly one side in the round means a hit across the round boundary, which is cancelled.
        if (attackingPlayer != null && victimPlaying != attackerPlaying) return true;
        if (victimPlaying && victim.m_7500_()
                || attackerPlaying && attackingPlayer.m_7500_()) return true;
        if (!victimPlaying) return false;
        if (phase == Phase.LOOT_PREPARING || phase == Phase.COUNTDOWN
                || phase == Phase.PREPARING || phase == Phase.PROTECTION) {
            return true;
        }
        if (attackingPlayer == null) return false;
        if (phase == Phase.LOOTING) {
            return true;
        }
        // Both players are alive participants here, so both have team entries.
        boolean sameTeam = teams.get(victim.m_20148_()).equals(teams.get(attackingPlayer.m_20148_()));
        // Only enemy hits during the battle tag the victim for combat-log credit.
        if (!sameTeam && phase == Phase.DEATHMATCH) {
            combatLog.tag(victim.m_20148_(), attackingPlayer.m_20148_(), server.m_129921_());
        }
        return sameTeam;
    }

    public boolean blockOutgoingDamage(Entity attacker) {
        ServerPlayer player = playerOwner(attacker);
        return player != null && hasActiveRound() && retainedPlayer(player)
                && shouldBlockInteraction(player, player.m_20183_());
    }

    // Scales battle damage between enemy players (direct hits and their
    // projectiles) by the host's PvP damage percentage.
    public float battleDamageAmount(ServerPlayer victim, Entity attacker, float amount) {
        // Damage outside the deathmatch, and non-finite or non-positive amounts, pass unchanged.
        if (phase != Phase.DEATHMATCH || !Float.isFinite(amount) || amount <= 0F) {
            return amount;
        }
        // Only direct hits and projectiles are scaled; tamed animals are not.
        ServerPlayer fighter = attacker instanceof ServerPlayer player ? player
                : attacker instanceof Projectile projectile
                        && projectile.m_19749_() instanceof ServerPlayer shooter ? shooter : null;
        // Both sides must be distinct living, non-spectating, non-creative players in one world,
        // each still the online instance for its UUID, alive in the round and not relocating.
        if (fighter == null || fighter == victim || fighter.m_9236_() != victim.m_9236_()
                || !fighter.m_6084_() || !victim.m_6084_()
                || fighter.m_5833_() || victim.m_5833_()
                || fighter.m_7500_() || victim.m_7500_()
                || server.m_6846_().m_11259_(fighter.m_20148_()) != fighter
                || server.m_6846_().m_11259_(victim.m_20148_()) != victim
                || !alive.contains(fighter.m_20148_()) || !alive.contains(victim.m_20148_())
                || respawnWaiting.contains(fighter.m_20148_())
                || respawnWaiting.contains(victim.m_20148_())) {
            return amount;
        }
        // Only players on known, different teams get the multiplier.
        Integer attackingTeam = teams.get(fighter.m_20148_());
        Integer defendingTeam = teams.get(victim.m_20148_());
        if (attackingTeam == null || defendingTeam == null || attackingTeam.equals(defendingTeam)) {
            return amount;
        }
        // Computed in double and capped at Float.MAX_VALUE: 7.5 damage at 200 percent becomes
        // 15.0, at 50 percent 3.75.
        return (float) Math.min(
                Float.MAX_VALUE, (double) amount * battleDamagePercent / 100.0);
    }

    /**
     * Resolves the responsible player: the entity itself, a projectile's owner or a tamed animal's
     * owner; anything else gives null.
     */
    private ServerPlayer playerOwner(Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer shooter) return shooter;
        if (entity instanceof TamableAnimal tame
                && tame.m_269323_() instanceof ServerPlayer owner) return owner;
        return null;
    }

    /**
     * Every check runs before state changes: idle, lobby arrivals, map vote, settings, journal, at
     * least one online living non-spectator, no creative players, at most 64, favorite capacity
     * unless random, server PvP for groups, and no pending recovery or player in a round
     * dimension. Then a region is reserved, original states journaled, teams assigned and loot
     * preparation begins.
     */
    private int start(CommandSourceStack source, boolean random) {
        if (!requireIdle(source)) {
            return 0;
        }
        if (ChaosLobby.hasPendingArrivals(server)) {
            return fail(source,
                    "Wait for everyone to finish arriving safely in the lobby, then start again.");
        }
        if (ArenaPartyService.get(server).voteBlocking()) {
            return fail(source, "Finish the lobby map vote before starting the round.");
        }
        if (settingsError != null) {
            return fail(source,
                    "Host settings need repair and reload: " + settingsError);
        }
        // Reapplies stored settings so the live fields match them before the checks below.
        applyHostSettings();
        if (journal == null || journalError != null) {
            return fail(source,
                    "Recovery storage is unavailable: " + journalError);
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_().stream()
                .filter(player -> !player.m_5833_() && player.m_6084_())
                .toList();
        if (players.isEmpty()) {
            return fail(source, "No living, non-spectator players are online.");
        }
        // Creative players would bypass the round's damage rules.
        if (players.stream().anyMatch(ServerPlayer::m_7500_)) {
            return fail(source, "Creative players cannot enter a fair battle. "
                    + "Use /gamemode survival, or switch observers to spectator, "
                    + "then start again.");
        }
        if (players.size() > MAX_PLAYERS) {
            return fail(source,
                    "This first release supports at most 64 participants.");
        }
        if (!random && selectedBlueprint != null
                && players.size() > selectedBlueprint.capacity()) {
            return fail(source, "The selected favorite supports at most "
                    + selectedBlueprint.capacity()
                    + " players; choose a fresh battlefield for this group.");
        }
        // Solo practice can run with server PvP off; two or more players need it on.
        if (!server.m_129799_() && players.size() > 1) {
            return fail(source,
                    "Enable pvp=true in server.properties before starting a multiplayer round.");
        }
        // A pending recovery is tried first; if it is still pending afterwards, the start fails
        // naming that player.
        for (ServerPlayer player : players) {
            if (hasRecovery(player)) {
                recover(player);
            }
            if (hasRecovery(player)) {
                return fail(source,
                        "Finish /chaos recover for "
                                + player.m_36316_().getName() + " first.");
            }
            if (isRoundDimension(player.m_9236_().m_46472_())) {
                return fail(source, "Players must return to the lobby before a new round.");
            }
        }
        // A random round derives its settings from the host's, the player count and the shared
        // Random; a normal round uses host settings as stored.
        HostSettings roundSettings = random
                ? RandomRoundSettings.choose(hostSettings(), players.size(), this.random)
                : hostSettings();
        WorldTheme selectedWorld = WorldTheme.parse(roundSettings.world());
        // Both the day and night dimension of the chosen world must exist, since the battle can
        // use either.
        if (server.m_129880_(selectedWorld.dimension(false)) == null
                || server.m_129880_(selectedWorld.dimension(true)) == null) {
            return fail(source, "A Crystal Chaos round dimension is missing. Restart with the complete mod installed.");
        }
        Mutator selectedMutator = Mutator.valueOf(
                roundSettings.mutator().toUpperCase(Locale.ROOT));
        // values().length - 1 leaves out the last constant, RANDOM: nextInt(5) yields indices 0 to
        // 4, OFF through BULWARK.
        Mutator resolvedMutator = selectedMutator == Mutator.RANDOM
                ? Mutator.values()[this.random.nextInt(Mutator.values().length - 1)]
                : selectedMutator;

        try {
            // The region is reserved in the journal and recorded in the block ledger under the day
            // dimension before any player state changes.
            region = reserveFreshRegion(selectedWorld.dimension(false));
        } catch (IOException | RuntimeException error) {
            return fail(source, "Cannot reserve a fresh region: " + error.getMessage());
        }

        // Lobby hotbars are cleared first, then every player is journaled; if any step fails,
        // whoever has a journal entry is restored and the start fails.
        try {
            for (ServerPlayer player : players) {
                LobbyHotbarService.clear(player);
            }
            for (ServerPlayer player : players) {
                journal.capture(player);
            }
        } catch (IOException | RuntimeException error) {
            for (ServerPlayer player : players) {
                if (hasRecovery(player)) {
                    recover(player);
                }
            }
            return fail(source, "Cannot protect original player state: " + error.getMessage());
        }

        // From here the round's settings, possibly random, are live until stop() reapplies the
        // host's.
        applyRuntimeSettings(roundSettings);
        // RoundRules assigns team numbers; teamSize 0 leaves the sizes to chance.
        teams.putAll(RoundRules.assignTeams(
                players.stream().map(Entity::m_20148_).toList(), teamSize, this.random));
        startingPlayers = players.size();
        activeRoundId = UUID.randomUUID().toString();
        resultRecorded = false;
        announcedLastTwo = 0;
        pendingKills.clear();
        pendingDeaths.clear();
        pendingCoins.clear();
        battleKits.clear();
        killedByName.clear();
        combatLog.clearAll();
        rushToBattle = false;
        postRound = null;
        killStreakLootBumps.clear();
        // Everyone starts alive, in team order.
        alive.addAll(teams.keySet());
        for (ServerPlayer player : players) {
            playerNames.put(player.m_20148_(), player.m_36316_().getName());
            bossBar.m_6543_(player);
        }
        // Opens the betting book for these players; bets on anyone not playing are refunded.
        settleBetsOnStart();
        recap.begin(server, Map.copyOf(playerNames));
        activeMutator = resolvedMutator;
        activeCard = ChallengeCards.draw(this.random.nextDouble());
        wildEffectId = null;
        // A random round ignores the favorite, and the selection is used up either way.
        this.activeBlueprint = random ? null : selectedBlueprint;
        selectedBlueprint = null;
        // A favorite fixes the arena kind and seed; otherwise the host's choice is resolved, so a
        // random kind becomes a concrete one.
        this.activeArena = activeBlueprint == null ? arena.resolve(this.random) : activeBlueprint.kind();
        this.activeWorld = selectedWorld;
        this.participantDimension = activeWorld.dimension(false);
        this.activeLootRollMultiplier = roundSettings.lootRollMultiplier();
        this.arenaSeed = activeBlueprint == null ? this.random.nextLong() : activeBlueprint.seed();
        ServerLevel roundWorld = server.m_129880_(roundDimension());
        tickCounter = 0;
        bossBar.m_8321_(true);
        regionRetries = 0;
        // The loot scatter is planned by a SpawnPreparation in the loot world, and tick() drives
        // it through prepareArenaStep.
        phase = Phase.LOOT_PREPARING;
        configureRoundBorder();
        preparation = new SpawnPreparation(roundWorld, region, teams, true, this.random);
        preparationBeganAtTick = server.m_129921_();
        bossBar.m_6456_(Component.m_237113_("Preparing world...").m_130940_(ChatFormatting.WHITE));
        bossBar.m_6451_(BossEvent.BossBarColor.YELLOW);
        bossBar.m_142711_(0.0F);
        announce("Preparing a fresh " + activeWorld.title()
                + " world. Your adventure is almost ready.");
        for (ServerPlayer player : players) {
            // Each player receives their own team's roster by name.
            int team = teams.get(player.m_20148_());
            String roster = teams.entrySet().stream()
                    .filter(entry -> entry.getValue() == team)
                    .map(entry -> playerNames.get(entry.getKey()))
                    .collect(Collectors.joining(", "));
            player.m_213846_(message("Your team " + team + ": " + roster));
        }
        if (startingPlayers == 1) {
            announce("Solo practice: test loot and the arena; survive until the battle timer ends.");
        }
        return 1;
    }

    /**
     * Takes the next region from the journal and records it in the dimension's block ledger; an
     * IOException from the journal reaches the caller.
     */
    private RegionAllocation.Region reserveFreshRegion(ResourceKey<Level> dimension) throws IOException {
        RegionAllocation.Region allocated = journal.allocate();
        BlockLedger.get(server.m_129880_(dimension)).retainOwnedRegion(
                dimension.m_135782_().toString(), allocated);
        return allocated;
    }

    /**
     * Starts the timed loot phase, hands starter kits to landed players, records each player's
     * current effects and applies the round effects. beginMutator can end the round, in which case
     * the announcements are skipped.
     */
    private void beginLooting() {
        if (alive.isEmpty()) {
            finish("Round cancelled: no participants remain.");
            return;
        }
        // lootMinutes * 60 seconds, so 45 minutes gives 2,700 seconds.
        setPhase(Phase.LOOTING, lootMinutes * 60,
                BossEvent.BossBarColor.GREEN);

        lootStarted = true;
        for (UUID id : alive) {
            ServerPlayer starterPlayer = server.m_6846_().m_11259_(id);
            if (starterPlayer != null && starterPlayer.m_6084_() && !respawnWaiting.contains(id)) {
                grantStarter(starterPlayer);
            }
        }
        beginMutator();
        if (!hasActiveRound()) {
            return;
        }
        announce("GO! Explore and collect loot. Player combat is disabled until the battlefield.");
        announceCard();
        pulse("GO!", "Explore and collect loot", false);
        cue(SoundCues.Moment.LOOTING_BEGINS);
    }

    /**
     * add() is false for a repeat, so each player gets the kit once per round.
     */
    private void grantStarter(ServerPlayer player) {
        if (!starterGiven.add(player.m_20148_())) return;
        player.m_150109_().m_150079_(new ItemStack(Items.f_42390_));
        player.m_150109_().m_150079_(new ItemStack(Items.f_42580_, 16));
        player.f_36095_.m_38946_();
        player.m_213846_(message(
                "Starter kit: a diamond pickaxe and 16 steak. Your kit is kept when you respawn during looting."));
    }

    /**
     * Offline reserved looters are eliminated first, which may end the round; only a round still
     * in LOOTING goes on to plan the battlefield around the survivors.
     */
    private void beginArenaPreparation() {
        for (UUID id : List.copyOf(lootReconnects.keySet())) {
            eliminate(id, "was offline when looting ended");
        }
        if (phase != Phase.LOOTING) {
            return;
        }
        if (alive.isEmpty()) {
            finishCompleted("Round ended: no survivors.", Set.of());
            return;
        }

        phase = Phase.PREPARING;
        supplyDrops.cancel();
        arenaSpawns.clear();
        Map<UUID, Integer> survivingTeams = new LinkedHashMap<>();
        alive.forEach(id -> survivingTeams.put(id, teams.get(id)));
        // The battlefield goes near a random survivor's remembered position, or the region centre
        // when none is known.
        List<BlockPos> knownLand = alive.stream()
                .map(lastSafePositions::get).filter(Objects::nonNull).toList();
        BlockPos near = knownLand.isEmpty()
                ? new BlockPos(region.centerX(), 0, region.centerZ())
                : knownLand.get(random.nextInt(knownLand.size()));
        // A favorite keeps its own radius; otherwise ArenaLayout sizes it from the host radius and
        // the survivor count.
        int radius = activeBlueprint == null
                ? ArenaLayout.requiredRadius(hostSettings().arenaRadius(), alive.size())
                : activeBlueprint.radius();
        // Clamps the centre so the arena plus 16 blocks stays in the region: with region centre 0,
        // region radius 1,000 and arena radius 60 the margin is 76, so x stays within -924 to 924
        // and a survivor at x 990 gives 924.
        int margin = radius + 16;
        int x = Math.max(region.centerX() - region.radius() + margin,
                Math.min(region.centerX() + region.radius() - margin, near.m_123341_()));
        int z = Math.max(region.centerZ() - region.radius() + margin,
                Math.min(region.centerZ() + region.radius() - margin, near.m_123343_()));
        ServerLevel world = server.m_129880_(battlefieldDimension());
        // The battlefield keeps the loot region's index but has its own centre and radius.
        battlefieldRegion = new RegionAllocation.Region(region.index(), x, z, radius);

        try {
            // Constructed kinds build from a fresh layout or the favorite, and the layout's
            // blueprint becomes activeBlueprint so it can be saved later; natural kinds only plan
            // team spawns.
            if (activeArena.constructed()) {
                ArenaLayout layout = activeBlueprint == null
                        ? new ArenaLayout(activeArena, arenaSeed, survivingTeams, radius)
                        : new ArenaLayout(activeBlueprint, survivingTeams);
                activeBlueprint = layout.blueprint();
                // Built 48 blocks below the height m_151558_ reports for the battle world.
                constructedArena = new ArenaConstruction(world, region, layout,
                        new BlockPos(x, world.m_151558_() - 48, z));
                preparation = constructedArena;
            } else {
                preparation = new SpawnPreparation(world, battlefieldRegion, survivingTeams, false, random);
            }
            preparationBeganAtTick = server.m_129921_();
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Battlefield planning failed; restoring original player state.", error);
            finish("Battlefield could not be prepared: " + error.getMessage());
            return;
        }
        bossBar.m_6451_(BossEvent.BossBarColor.YELLOW);
        bossBar.m_6456_(Component.m_237113_("Preparing arena...").m_130940_(ChatFormatting.WHITE));
        bossBar.m_142711_(0.0F);
        announce("Loot time is over. Preparing " + activeArena.title()
                + " (radius " + radius + "); players are protected.");
    }

    /**
     * Runs each tick of both preparing phases. After a scatter it only finishes the handoff.
     * Otherwise it enforces a two-minute limit, ticks the preparation, retries a failed loot
     * preparation in a new region, and scatters players once spawns are ready.
     */
    private void prepareArenaStep() {
        if (alive.isEmpty()) {
            finishCompleted("Round ended: no survivors.", Set.of());
            return;
        }

        if (scatterTransferredAtTick != null) {
            finishScatterHandoff();
            return;
        }

        // 2,400 ticks is two minutes at 20 ticks per second.
        if (server.m_129921_() - preparationBeganAtTick > 2_400) {
            finish("Round cancelled: world preparation or a pending respawn exceeded two minutes. Original gear is restored.");
            return;
        }

        // Keeps the preparation's player set in step with those still alive.
        preparation.retainPlayers(alive);
        try {
            preparation.tick();
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Battlefield preparation failed; restoring original player state.", error);
            finish("Battlefield preparation failed. Original gear is restored.");
            return;
        }
        bossBar.m_142711_(preparation.progress());
        if (preparation.failure() != null) {
            String failure = preparation.failure();
            preparation.close();
            preparation = null;
            // regionRetries++ < 2 allows a retry when the counter is 0 or 1, so a third failure
            // cancels; battlefield failures never retry.
            if (phase == Phase.LOOT_PREPARING && regionRetries++ < 2) {
                try {
                    region = reserveFreshRegion(roundDimension());
                    configureRoundBorder();
                    Map<UUID, Integer> current = new LinkedHashMap<>();
                    alive.forEach(id -> current.put(id, teams.get(id)));
                    preparation = new SpawnPreparation(
                            server.m_129880_(roundDimension()), region, current, true, random);
                    preparationBeganAtTick = server.m_129921_();
                    announce("Trying another unused exploration region...");
                    return;
                } catch (IOException | RuntimeException retryFailure) {
                    failure = retryFailure.getMessage();
                }
            }
            finish("Round cancelled: " + failure + " Original gear is restored.");
            return;
        }
        // Ready spawns replace arenaSpawns; if scatterToArena waits, the next tick copies them and
        // tries again.
        if (preparation.complete()) {
            arenaSpawns.clear();
            arenaSpawns.putAll(preparation.spawns());
            scatterToArena();
        }
    }

    /**
     * Moves every alive player to their planned spawn, in the loot world when entering and the
     * battle world otherwise. It waits while any relocation is pending or an alive player is
     * offline or dead, clears spawns when a natural plan fails revalidation, and cancels if a
     * spawn no longer passes safeSpawn. Entering also cleans each player to a fresh loadout first.
     */
    private void scatterToArena() {
        boolean entering = phase == Phase.LOOT_PREPARING;
        ServerLevel world = server.m_129880_(entering ? roundDimension() : battlefieldDimension());
        if (!respawnWaiting.isEmpty() || alive.stream()
                .map(server.m_6846_()::m_11259_)
                .anyMatch(player -> player == null || !player.m_6084_())) {
            return;
        }
        // After a failed revalidation arenaSpawns is cleared, and the next prepareArenaStep tick
        // copies the preparation's spawns again before retrying.
        if (preparation instanceof SpawnPreparation natural
                && !natural.revalidateSpawns().isEmpty()) {
            arenaSpawns.clear();
            return;
        }
        if (arenaSpawns.values().stream().anyMatch(pos -> !SpawnPreparation.safeSpawn(world, pos))) {
            finish("Round cancelled: the prepared spawn changed. Original gear is restored.");
            return;
        }
        // The battle scatter switches the round dimension first, so containment and spectator
        // checks use the battle world.
        if (!entering) participantDimension = battlefieldDimension();
        for (UUID id : new ArrayList<>(alive)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                eliminate(id, "disconnected and was eliminated");
                if (!hasActiveRound()) {
                    return;
                }
                continue;
            }
            BlockPos position = arenaSpawns.get(id);
            if (entering) {
                try {
                    VanillaPlayerSnapshot.cleanForRound(player);
                } catch (RuntimeException error) {
                    LogUtils.getLogger().error(
                            "Round loadout preparation failed; restoring journaled players.", error);
                    finish("Round cancelled: a player-state adapter could not prepare a clean loadout. Original state remains protected.");
                    return;
                }
            }
            // Not being in the target world after the move means another handler refused it.
            transfer(player, world, position);
            if (player.m_284548_() != world) {
                finish("Round cancelled: a mod prevented dimension entry. Original gear is restored.");
                return;
            }
            lastSafePositions.put(id, position);
        }
        if (!hasActiveRound()) {
            return;
        }
        if (entering) explorationSpawns.putAll(arenaSpawns);
        clearScatterFences();
        // Starts the handoff; from now on prepareArenaStep calls finishScatterHandoff.
        scatterTransferredAtTick = server.m_129921_();
        scatterReleasedAtTick = null;
    }

    /**
     * Waits at least two ticks after the scatter, then until each alive player is online, living,
     * in the round world with a spawn, passes the tracking recheck and fence, and stands in a
     * loaded, owned chunk on a spot passing safeSpawn. It then closes the preparation, waits two
     * more ticks, and starts the countdown, or prepares the border and starts protection or the
     * battle.
     */
    private void finishScatterHandoff() {
        boolean entering = phase == Phase.LOOT_PREPARING;
        ServerLevel world = server.m_129880_(roundDimension());
        int now = server.m_129921_();
        // Two minutes counted from the scatter.
        if (now - scatterTransferredAtTick > 2_400) {
            finish("Round cancelled: player tracking did not finish preparing the world. Original gear is restored.");
            return;
        }
        if (now - scatterTransferredAtTick < 2) {
            return;
        }
        if (!respawnWaiting.isEmpty()) return;
        for (UUID id : alive) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            BlockPos start = arenaSpawns.get(id);
            if (player == null || !player.m_6084_() || player.m_284548_() != world || start == null) {
                return;
            }
            try {
                scatterRechecks.computeIfAbsent(id, ignored -> new NativeTrackingRecheck())
                        .tick(player, world);
                // An owned landing that fails safeSpawn gets a new relocation that needs dry
                // stability; the fence is re-armed and the release restarts.
                if (PlayerChunkOwnership.ownsLanding(player, world, player.m_20183_())
                        && !SpawnPreparation.safeSpawn(world, player.m_20183_())) {
                    queueRespawn(player, player.m_20183_());
                    respawnPreparations.get(id).requireDryStability();
                    NativeTrackingFence fence = scatterFences.get(id);
                    if (fence != null) fence.rearm();
                    scatterReleasedAtTick = null;
                    return;
                }
                if (!scatterFences.computeIfAbsent(id, ignored -> new NativeTrackingFence())
                        .ready(player, world, player)) {
                    return;
                }
            } catch (RuntimeException error) {
                LogUtils.getLogger().error(
                        "Native player-tracking acknowledgment failed; restoring original player state.",
                        error);
                finish("Round cancelled: player tracking could not be acknowledged. Original gear is restored.");
                return;
            }
            if (!world.m_143340_(player.m_20183_())
                    || !PlayerChunkOwnership.ownsLanding(player, world, player.m_20183_())) {
                return;
            }
            if (!SpawnPreparation.safeSpawn(world, player.m_20183_())) {
                return;
            }
        }
        // Release takes two steps: close the preparation, then advance the phase two ticks later.
        if (scatterReleasedAtTick == null) {
            preparation.close();
            scatterReleasedAtTick = now;
            return;
        }
        if (now - scatterReleasedAtTick < 2) {
            return;
        }
        preparation = null;
        scatterTransferredAtTick = null;
        scatterReleasedAtTick = null;
        clearScatterFences();
        if (entering) {
            int seconds = hostSettings().countdownSeconds();
            setPhase(Phase.COUNTDOWN, seconds, BossEvent.BossBarColor.BLUE);
            announce("Fresh region ready! Clean loadouts and separated team starts. Looting begins in "
                    + seconds + " seconds.");
            pulse(Integer.toString(seconds), "Fresh exploration begins", true);
            return;
        }
        if (battlefieldRegion != null) {
            battleBorder.prepare(world, battlefieldRegion, constructedArena);
        }
        int seconds = hostSettings().protectionSeconds();
        // A protection time of 0 goes straight to the deathmatch.
        if (seconds == 0) {
            beginDeathmatch();
            return;
        }
        setPhase(Phase.PROTECTION, seconds, BossEvent.BossBarColor.YELLOW);
        announce(activeArena.title() + " is ready. Battle begins in " + seconds
                + " seconds. Teams have friendly-fire protection.");
        pulse(Integer.toString(seconds), "Battle begins", true);
    }

    /**
     * Gives each living fighter full hunger and battle health, starts the timed battle, the
     * border, flight bans and the battle card, records each fighter's equipment, sweeps banned
     * items and checks for a winner at once.
     */
    private void beginDeathmatch() {
        try {
            for (UUID id : alive) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player != null && player.m_6084_()) {
                    RoundSafety.fullHunger(player);
                    BattleHealth.start(player);
                }
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Could not prepare battle health; restoring original player state.", error);
            finish("Round cancelled: battle health could not be prepared safely. Original state remains protected.");
            return;
        }
        // Battle minutes times 60; 10 minutes gives 600 seconds.
        setPhase(Phase.DEATHMATCH, hostSettings().battleMinutes()
                * 60, BossEvent.BossBarColor.RED);
        announce("FIGHT! Everyone starts with 30 hearts. Last player or team alive wins. Battle limit: "
                + hostSettings().battleMinutes() + " minutes. PvP damage: "
                + battleDamagePercent + "%. Strength comes with Slowness I while fighting.");
        pulse("FIGHT!", "30 hearts · " + battleDamagePercent + "% PvP damage", false);
        cue(SoundCues.Moment.BATTLE_BEGINS);
        battleBorder.begin(phaseTotalTicks, hostSettings().borderShrinkEnabled(), borderAnnouncer);
        // Items listed by ModLootAdapters.poweredFlightItems are banned for the battle.
        battleBans.rules(new BattleBans().ban(ModLootAdapters.poweredFlightItems()
                .toArray(new String[0])));
        beginCardForBattle();
        balance.beginBattle(server.m_129921_());
        for (ServerPlayer participant : everyoneInTheRound()) {
            Map<String, String> kit = new LinkedHashMap<>();
            // Records equipped items per slot by registry id; empty slots and items without an id
            // are skipped.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = participant.m_6844_(slot);
                if (!stack.m_41619_()) {
                    ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (id != null) {
                        String slotName = slot.m_20751_().toLowerCase(Locale.ROOT);
                        balance.carried(participant.m_20148_(), id.toString(), slotName);
                        kit.put(slotName, id.toString());
                    }
                }
            }
            battleKits.put(participant.m_20148_(), kit);
        }
        List<String> confiscated = battleBans.sweepAll(everyoneInTheRound());
        if (!confiscated.isEmpty()) {
            LogUtils.getLogger().info("Crystal Chaos battle bans: {}", confiscated);
        }
        tickStrengthPenalty();
        // A battle that starts with only one team alive ends at once.
        checkWinner();
    }

    /**
     * Centres the round world's border on the region with a diameter of twice its radius, so
     * radius 500 gives 1,000.
     */
    private void configureRoundBorder() {
        WorldBorder border = server.m_129880_(roundDimension()).m_6857_();
        border.m_61949_(region.centerX(), region.centerZ());
        border.m_61917_(region.radius() * 2.0);
    }

    /**
     * Lands on the block centre, +0.5 on x and z, keeping the player's view direction.
     */
    private void transfer(
            ServerPlayer player,
            ServerLevel world,
            BlockPos position) {
        transfer(player, world, new Vec3(position.m_123341_() + 0.5, position.m_123342_(),
                position.m_123343_() + 0.5), player.m_146908_(), player.m_146909_());
    }

    /**
     * Marks the move as managed so this class's dimension hooks ignore it, restoring the earlier
     * value afterwards so nested calls keep it. Fall distance and motion are reset, and the client
     * is sent the new world's border.
     */
    private void transfer(
            ServerPlayer player,
            ServerLevel world,
            Vec3 position,
            float yaw,
            float pitch) {
        boolean previous = managedTransfer;
        managedTransfer = true;
        try {
            player.m_8127_();
            player.m_9213_(player);
            player.m_8999_(world, position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
            if (player.m_284548_() == world) {
                world.m_7726_().m_8385_(player);
            }
            player.f_19789_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            player.f_8906_.m_9829_(
                    new ClientboundInitializeBorderPacket(world.m_6857_()));
        } finally {
            managedTransfer = previous;
        }
    }

    /**
     * For each alive, online, living, non-relocating player with a remembered position, the checks
     * run in order: outside the battlefield in battle phases pulls them inside, with slowness
     * during the deathmatch; outside a built arena's combat space sends them to their spawn, with
     * a fall penalty if they fell far below; outside the round world or region sends them to the
     * remembered position. Otherwise that position is refreshed once a second.
     */
    private void containParticipants() {
        // Loot preparation has no round positions to enforce yet.
        if (phase == Phase.LOOT_PREPARING) {
            return;
        }
        ServerLevel world = server.m_129880_(roundDimension());
        for (UUID id : List.copyOf(alive)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            BlockPos last = lastSafePositions.get(id);
            if (player == null || !player.m_6084_() || last == null
                    || respawnWaiting.contains(id)) {
                continue;
            }
            if (battlefieldRegion != null
                    && (phase == Phase.PROTECTION || phase == Phase.DEATHMATCH)
                    && !battlefieldRegion.contains(player.m_20185_(), player.m_20189_())) {
                // Clamps to 2 blocks inside the edge, then lands on the top block of that column.
                RegionAllocation.Point inside = battlefieldRegion.pullInside(
                        player.m_20185_(), player.m_20189_(), BATTLEFIELD_EDGE_MARGIN);
                BlockPos edge = world.m_5452_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos((int) Math.floor(inside.x()), 0, (int) Math.floor(inside.z())));
                transfer(player, world, edge);
                if (phase == Phase.DEATHMATCH) {
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, EDGE_PENALTY_TICKS, 2, true, false, true));
                    player.m_213846_(message(
                            "The battlefield ends here. Leaving it costs you ground."));
                }
                continue;
            }
            if (constructedArena != null
                    && (phase == Phase.PROTECTION || phase == Phase.DEATHMATCH)
                    && !constructedArena.containsCombatPosition(
                            player.m_20185_(), player.m_20186_(), player.m_20189_())) {
                // More than 10 blocks below the arena origin counts as falling through, and only
                // then is the fall penalty applied.
                boolean fellThrough = player.m_20186_() < constructedArena.origin().m_123342_() - 10;
                transfer(player, world, arenaSpawns.getOrDefault(id, last));
                // A lethal penalty can end the round, so the loop stops if it did.
                if (fellThrough && applyFallPenalty(player) && !hasActiveRound()) {
                    return;
                }
                continue;
            }
            if (player.m_284548_() != world || !region.contains(player.m_20185_(), player.m_20189_())) {
                transfer(player, world, last);
                player.m_213846_(message(
                        "Stay inside this round's exploration region. Use /chaos return to leave the round."));
                continue;
            }
            // Refresh the remembered safe position at most once a second.
            if (tickCounter % TICKS_PER_SECOND == 0
                    && SpawnPreparation.safeSpawn(world, player.m_20183_())) {
                lastSafePositions.put(id, player.m_20183_());
            }
        }
    }

    /**
     * Keeps spectators in spectator mode and near the action: the battlefield in battle phases and
     * victory, the region otherwise, and from 16 blocks below to 48 above their anchor. Strays are
     * relocated to the first living fighter or the anchor; spectators without an anchor just
     * follow a fighter.
     */
    private void containSpectators() {
        if (region == null) {
            return;
        }
        RegionAllocation.Region spectatorBounds = battlefieldRegion != null
                && (phase == Phase.PROTECTION || phase == Phase.DEATHMATCH
                        || phase == Phase.VICTORY)
                ? battlefieldRegion : region;
        for (UUID id : List.copyOf(spectators)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null || !player.m_6084_() || respawnWaiting.contains(id)) {
                continue;
            }
            if (!player.m_5833_()) {
                player.m_143403_(GameType.SPECTATOR);
            }
            BlockPos anchor = arenaSpawns.getOrDefault(id, lastSafePositions.get(id));
            ServerPlayer target = livingSpectatorTargets(player).stream()
                    .findFirst().orElse(null);
            if (anchor == null && target != null) {
                spectateTarget(player, target.m_20148_());
                continue;
            }
            if (anchor != null && (!player.m_9236_().m_46472_().equals(roundDimension())
                    || !spectatorBounds.contains(player.m_20185_(), player.m_20189_())
                    || player.m_20186_() < anchor.m_123342_() - 16
                    || player.m_20186_() > anchor.m_123342_() + 48)) {
                queueRespawn(player, target == null ? anchor : target.m_20183_());
            }
        }
    }

    /**
     * Living players in a round dimension who neither play, spectate nor have a journal entry are
     * sent to the overworld spawn point.
     */
    private void ejectOutsider(ServerPlayer player) {
        if (player.m_6084_() && isRoundDimension(player.m_9236_().m_46472_())
                && !retainedPlayer(player) && !hasRecovery(player)) {
            ServerLevel overworld = server.m_129783_();
            transfer(player, overworld, overworld.m_220360_());
        }
    }

    /**
     * Returns true when nothing is journaled or the journal acknowledges the restore. Without a
     * journal or for a dead player it does nothing and returns false. A restore already marked
     * done is repeated only if the player is still in a round dimension. The move is flagged as
     * managed throughout, and a failure is logged and reported once per player.
     */
    public boolean recover(ServerPlayer player) {
        if (journal != null && player.m_6084_()) {
            VanillaPlayerSnapshot snapshot = journal.get(player.m_20148_());
            if (snapshot == null) {
                return true;
            }
            boolean previous = managedTransfer;
            managedTransfer = true;
            try {
                try {
                    if (!snapshot.restoredMarker(player.getPersistentData())
                            || isRoundDimension(player.m_9236_().m_46472_())) {
                        snapshot.restore(player);
                    }
                    server.m_6846_().m_11302_();
                    boolean acknowledged = journal.acknowledgeSavedRestore(server, player);
                    if (acknowledged) {
                        LobbyHotbarService.ensure(player);
                        RoundClientSignals.clearRoundDeathWaypoints(player);
                        recoveryWarnings.remove(player.m_20148_());
                        player.m_213846_(message(
                                "Your original gear, experience, effects, and location have been restored."));
                    }
                    // A false acknowledgment leaves the entry pending for a later sweep.
                    return acknowledged;
                } catch (IOException | RuntimeException error) {
                    if (recoveryWarnings.add(player.m_20148_())) {
                        LogUtils.getLogger().error(
                                "Recovery remains pending for {}.", player.m_36316_().getName(), error);
                        player.m_213846_(message(
                                "Your original gear remains protected in the recovery journal. Try /chaos recover. "
                                        + error.getMessage()));
                    }
                }
            } finally {
                managedTransfer = previous;
            }
        }
        return false;
    }

    /**
     * Leaves the round: clears relocation, spectating and queued items, settles the combat log and
     * eliminates a participant, then restores and ejects. The reply says whether recovery is still
     * pending, just succeeded or was never needed.
     */
    private int returnCommand(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        boolean hadRecovery = hasRecovery(player);
        clearRespawn(player.m_20148_());
        spectators.remove(player.m_20148_());
        deathReturns.remove(player.m_20148_());
        if (isParticipant(player)) {
            settleCombatLog(player, "left the battle");
            eliminate(player.m_20148_(), "left the round");
        }
        if (hasRecovery(player)) {
            recover(player);
        }
        ejectOutsider(player);
        return success(source, hasRecovery(player)
                ? "Recovery is still pending; your original snapshot has been retained."
                : hadRecovery
                        ? "Returned with your original loadout."
                        : "You are outside the round; no recovery is pending.");
    }

    /**
     * Closes and drops one player's fence and recheck.
     */
    private void clearScatterFence(UUID id) {
        NativeTrackingFence fence = scatterFences.remove(id);
        if (fence != null) fence.close();
        scatterRechecks.remove(id);
    }

    private void clearScatterFences() {
        scatterFences.values().forEach(NativeTrackingFence::close);
        scatterFences.clear();
        scatterRechecks.clear();
    }

    // A player who leaves the battle after an enemy hit counts as a death,
    // and as a kill for that enemy when the enemy can still be credited.
    // Their battle gear drops where they stood.
    private void settleCombatLog(ServerPlayer player, String how) {
        if (phase != Phase.DEATHMATCH || startingPlayers < 2) {
            return;
        }
        UUID id = player.m_20148_();
        Optional<UUID> credited = combatLog.creditedKiller(id, server.m_129921_());
        combatLog.clear(id);
        if (credited.isEmpty()) {
            return;
        }
        pendingDeaths.merge(id, 1, Integer::sum);
        ServerPlayer killer = server.m_6846_().m_11259_(credited.get());
        String loggedName = player.m_36316_().getName();
        if (killer == null || !isParticipant(killer) || !killer.m_6084_()
                || killer.m_5833_() || killer.m_7500_()
                || !teams.containsKey(id) || !teams.containsKey(killer.m_20148_())
                || teams.get(id).equals(teams.get(killer.m_20148_()))) {
            announce(loggedName + " " + how + ". It counts as a death.");
        } else {
            // Same streak arithmetic as a real kill: the hitter's earlier kill count.
            int streak = pendingKills.merge(killer.m_20148_(), 1, Integer::sum) - 1;
            grantKillReward(killer, streak);
            announce(loggedName + " " + how + " against "
                    + killer.m_36316_().getName() + ". It counts as a kill.");
        }
        dropBattleGear(player);
    }

    /**
     * Mirrors the battle-death drop: accessories, queued returns and inventory except lobby
     * buttons, spawned in the player's world at their position.
     */
    private void dropBattleGear(ServerPlayer player) {
        // Without a journal entry the inventory is already the restored
        // original, so nothing is dropped.
        if (!hasRecovery(player)) {
            return;
        }
        try {
            List<ItemStack> remaining =
                    OptionalPlayerState.takeRemainingDeathAccessories(player);
            List<ItemStack> queued = deathReturns.remove(player.m_20148_());
            if (queued != null) remaining.addAll(queued);
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack item = player.m_150109_().m_8020_(slot);
                if (!item.m_41619_() && !LobbyHotbarService.isButton(item)) {
                    remaining.add(item.m_41777_());
                }
            }
            player.m_150109_().m_6211_();
            ServerLevel world = player.m_284548_();
            for (ItemStack item : remaining) {
                world.m_7967_(new ItemEntity(world, player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), item));
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().error(
                    "Could not drop a combat-logger's gear; their lobby gear stays protected.",
                    error);
        }
    }

    /**
     * Reservations go first, even for players no longer alive. A player actually removed from
     * alive triggers an announcement with the new count; an empty field ends a battle as completed
     * with no winners and cancels any other phase except victory, otherwise the winner check runs.
     */
    private void eliminate(UUID id, String verb) {
        lootReconnects.remove(id);
        if (!alive.remove(id)) {
            return;
        }
        // The scatter fence belongs to players still competing, so it is closed here.
        clearScatterFence(id);
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) {
            bossBar.m_6539_(player);
            strengthPenalty.clear(player);
        }
        // A player who became a spectator is put back on the boss bar.
        if (player != null && spectators.contains(id)) {
            bossBar.m_6543_(player);
        }
        mutatorEligible.remove(id);
        announce(playerNames.getOrDefault(id, "A player") + " " + verb + ". "
                + alive.size() + " remain.");
        if (alive.isEmpty()) {
            if (phase == Phase.DEATHMATCH) {
                finishCompleted("Round ended: no survivors.", Set.of());
            } else if (phase != Phase.VICTORY) {
                finish("Round cancelled: no participants remain.");
            }
        } else {
            checkWinner();
        }
    }

    /**
     * Only in the deathmatch. Solo practice never wins early. With two teams left it announces
     * once; with one left, every member of that team wins, including eliminated teammates, while
     * only survivors are named.
     */
    private boolean checkWinner() {
        if (phase != Phase.DEATHMATCH) {
            return false;
        }
        if (alive.isEmpty()) {
            finishCompleted("Round ended: no survivors.", Set.of());
            return true;
        }
        if (startingPlayers == 1) {
            return false; // practice ends only when the battle timer expires
        }

        Set<Integer> aliveTeams = RoundRules.aliveTeams(teams, alive);
        if (aliveTeams.size() == 2 && announcedLastTwo != aliveTeams.size()) {
            announcedLastTwo = aliveTeams.size();
            announce(teamSize > 1 ? "Two teams left." : "Two players left.");
            cue(SoundCues.Moment.LAST_TWO);
        }
        if (aliveTeams.size() == 1) {
            int winningTeam = aliveTeams.iterator().next();
            Set<UUID> winners = teams.entrySet().stream()
                    .filter(entry -> entry.getValue() == winningTeam)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            String survivors = alive.stream().map(playerNames::get)
                    .collect(Collectors.joining(", "));
            finishCompleted("Team " + winningTeam + " wins! Survivors: " + survivors, winners);
            return true;
        }
        return false;
    }

    /**
     * Heals, raises absorption only when the reward exceeds the current amount, gives 5 seconds of
     * speed when the reward's amplifier is 0 or more, and holds the coins until the round ends.
     */
    private void grantKillReward(ServerPlayer killer, int priorKills) {
        KillRewards.Reward reward = KillRewards.forKill(priorKills, false);
        killer.m_5634_(reward.heal());
        if (reward.absorption() > killer.m_6103_()) {
            killer.m_7911_(reward.absorption());
        }
        if (reward.speedAmplifier() >= 0) {
            killer.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 5 * TICKS_PER_SECOND,
                    reward.speedAmplifier(), true, false, true));
        }
        // Keeps the highest bump, so bumps of 1 then 0 leave 1.
        killStreakLootBumps.merge(killer.m_20148_(), reward.lootTierBump(), Math::max);
        pendingCoins.merge(killer.m_20148_(), reward.coins(), Integer::sum);
        SoundPlayer.play(killer, SoundCues.Moment.KILL);
        // From the third kill on (two earlier kills), every player on the server hears the streak
        // sound.
        if (priorKills >= 2) {
            SoundPlayer.toAll(server, SoundCues.Moment.KILL_STREAK);
        }
        killer.m_213846_(message(KillRewards.announce(priorKills)
                + " · +" + reward.coins() + " Crystals (paid when the round ends)"));
    }

    // The best loot tier bump this player's kill streaks earned this round.
    public int killStreakLootBump(UUID player) {
        return killStreakLootBumps.getOrDefault(player, 0);
    }

    /**
     * Includes players waiting on a relocation, unlike the filters used for supply drops and
     * animals.
     */
    private List<ServerPlayer> everyoneInTheRound() {
        return alive.stream().map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .filter(LivingEntity::m_6084_)
                .toList();
    }

    /**
     * Ignored while idle.
     */
    public void recordLootFound(String item, String tier, String source) {
        if (hasActiveRound()) balance.found(item, tier, source);
    }

    public BalanceRecorder balanceRecorder() { return balance; }

    public int killsThisRound(UUID player) {
        return pendingKills.getOrDefault(player, 0);
    }

    public UUID spectatorTargetOf(ServerPlayer spectator) {
        return spectatorTargets.get(spectator.m_20148_());
    }

    public PostRoundLoop postRoundVote() { return postRound; }

    /**
     * False when no vote is open or the vote rejects the ballot.
     */
    public boolean votePostRound(ServerPlayer player, PostRoundLoop.Choice choice) {
        if (postRound == null) return false;
        if (!postRound.vote(player.m_20148_(), choice)) return false;
        SoundPlayer.toPlayer(player, SoundCues.Moment.VOTE_CAST);
        announce(player.m_36316_().getName() + " voted: " + choice.title());
        return true;
    }

    /**
     * Steps the review vote once per 20 server ticks. Reminders go out when a second passes with
     * 30 or 10 seconds left; when time runs out the outcome, lobby by default, is applied and the
     * vote cleared.
     */
    private void tickPostRoundVote() {
        if (postRound == null || postRound.stage()
                != PostRoundLoop.Stage.REVIEWING) {
            return;
        }
        if (server.m_129921_() - postRoundLastSecond < TICKS_PER_SECOND) {
            return;
        }
        postRoundLastSecond = server.m_129921_();
        int before = postRound.secondsRemaining();
        if (!postRound.tickSecond()) {
            if (before == 30 || before == 10) announcePostRoundVote();
            return;
        }
        PostRoundLoop.Choice decided = postRound.outcome()
                .orElse(PostRoundLoop.Choice.LOBBY);
        postRound = null;
        applyPostRoundChoice(decided);
    }

    private void announcePostRoundVote() {
        if (postRound == null) return;
        announce(postRound.prompt());
        // Each audience member online gets one line with a clickable entry per choice that runs
        // the next command with the choice id.
        for (UUID id : postRound.audience()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) continue;
            MutableComponent line = Component.m_237113_("Vote: ")
                    .m_130940_(ChatFormatting.GRAY);
            for (PostRoundLoop.Choice choice
                    : PostRoundLoop.Choice.values()) {
                line.m_7220_(Component.m_237113_("[" + choice.title() + "] ")
                        .m_130938_(style -> style.m_131140_(
                                        ChatFormatting.AQUA)
                                .m_131142_(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/chaos next " + choice.id()))
                                .m_131144_(new HoverEvent(
                                        HoverEvent.Action.f_130831_,
                                        Component.m_237113_(
                                                choice.blurb())))));
            }
            player.m_213846_(line);
        }
    }

    /**
     * Only CHANGE_MODE and NEW_MAP act; the other choices just announce the result.
     */
    private void applyPostRoundChoice(PostRoundLoop.Choice choice) {
        switch (choice) {
            case LOBBY -> announce(
                    "Back to the lobby. Use the Play button when you want"
                            + " another round.");
            case CHANGE_MODE -> {
                announce("Picking a different playlist.");
                for (ServerPlayer player
                        : server.m_6846_().m_11314_()) {
                    MenuActions.openNamed(player, "playlists", "");
                }
            }
            case NEW_MAP -> {
                selectedBlueprint = null;
                announce("A fresh battlefield next."
                        + " Use the Play button to start it.");
            }
            case REMATCH -> announce("Rematch agreed."
                    + " Use the Play button to start it.");
        }
    }

    private List<ServerPlayer> participants() {
        return alive.stream().filter(id -> !respawnWaiting.contains(id))
                .map(server.m_6846_()::m_11259_).filter(Objects::nonNull)
                .filter(LivingEntity::m_6084_).toList();
    }

    /**
     * Only deathmatch fighters who are online, living, landed and not spectating.
     */
    private void tickStrengthPenalty() {
        if (phase != Phase.DEATHMATCH) {
            return;
        }
        for (UUID id : alive) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null && player.m_6084_()
                    && !respawnWaiting.contains(id)
                    && !player.m_5833_()) {
                strengthPenalty.tick(player);
            }
        }
    }

    public boolean ownsStrengthPenalty(UUID player) {
        return strengthPenalty.owns(player);
    }

    public void onSlownessApplied(ServerPlayer player) {
        strengthPenalty.externalApplication(player);
    }

    public boolean battleBorderShrinking() {
        return battleBorder.active();
    }

    /**
     * -1.0 means no border schedule exists.
     */
    public double battleBorderSizeAt(int elapsedTicks) {
        return battleBorder.schedule() == null ? -1.0
                : battleBorder.schedule().sizeAt(elapsedTicks);
    }

    public BlockPos battleBorderAnchor() {
        return battleBorder.anchor();
    }

    /**
     * -1 outside the deathmatch.
     */
    public int battleElapsedTicks() {
        return phase == Phase.DEATHMATCH ? phaseTotalTicks - phaseTicks : -1;
    }

    /**
     * Effects a player already has at this moment stay out of their eligible set.
     */
    private void beginMutator() {
        for (UUID id : alive) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) continue;
            Set<MobEffect> eligible = new HashSet<>();
            for (MobEffect effect : everyEffectThisRoundCouldApply()) {
                if (!player.m_21023_(effect)) eligible.add(effect);
            }
            mutatorEligible.put(id, eligible);
        }
        tickMutator();
    }

    /**
     * Runs once a second from tick() and once from beginMutator, applying each eligible round
     * effect with its amplifier to players still alive.
     */
    private void tickMutator() {
        // Round effects are not applied during the countdown.
        if (phase == Phase.COUNTDOWN) return;
        if (mutatorEligible.isEmpty()) {
            return;
        }
        for (UUID id : mutatorEligible.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null || !alive.contains(id)) continue;
            for (Map.Entry<MobEffect, Integer> effect : roundEffects().entrySet()) {
                if (!mutatorEligible.get(id).contains(effect.getKey())) continue;
                MobEffectInstance current = player.m_21124_(effect.getKey());
                // Preserve unrelated duration and amplifier state. Renew only
                // this round's exact mutator before it disappears, or after it
                // was removed for an unrelated reason.
                if (current == null || current.m_19564_() == effect.getValue()
                        && current.m_19571_() && current.m_19557_() <= 25) {
                    // Applications last 60 ticks and checks come 20 ticks apart, so the remaining
                    // time is seen at about 40 and then 20, and 20 is within 25, renewing the
                    // effect before it runs out.
                    player.m_7292_(new MobEffectInstance(
                            effect.getKey(), 60, effect.getValue(), true, false, true));
                }
            }
        }
    }

    /**
     * Mutator effects plus the card's effect when the card applies in the current phase; a clash
     * keeps the higher amplifier.
     */
    private Map<MobEffect, Integer> roundEffects() {
        Map<MobEffect, Integer> effects = new HashMap<>(mutatorEffects());
        boolean battle = phase == Phase.DEATHMATCH;
        if (ChallengeCards.appliesNow(activeCard, battle)) {
            MobEffect carried = cardEffect();
            if (carried != null) {
                effects.merge(carried, activeCard.amplifier(), Math::max);
            }
        }
        return effects;
    }

    /**
     * Includes every wild effect, because the wild one is drawn only when the battle starts, after
     * eligibility was fixed.
     */
    private Set<MobEffect> everyEffectThisRoundCouldApply() {
        Set<MobEffect> effects = new HashSet<>(mutatorEffects().keySet());
        for (String id : ChallengeCards.WILD_EFFECTS) {
            MobEffect wild = effectById(id);
            if (wild != null) effects.add(wild);
        }
        MobEffect carried = effectById(activeCard == null ? null : activeCard.effect());
        if (carried != null) effects.add(carried);
        return effects;
    }

    /**
     * A wild card uses the effect drawn at battle start, which is null before then.
     */
    private MobEffect cardEffect() {
        if (activeCard == null) return null;
        if ("wild_card".equals(activeCard.id())) return effectById(wildEffectId);
        return effectById(activeCard.effect());
    }

    /**
     * Null or blank ids and unparseable ids give null; otherwise the Forge effect registry is
     * consulted.
     */
    private static MobEffect effectById(String id) {
        if (id == null || id.isBlank()) return null;
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? null
                : ForgeRegistries.MOB_EFFECTS.getValue(location);
    }

    public ChallengeCards.Card activeChallengeCard() { return activeCard; }

    public String activeWildEffect() { return wildEffectId; }

    private void announceCard() {
        if (activeCard == null || "plain_round".equals(activeCard.id())) return;
        announce("Challenge card: " + activeCard.name() + " - "
                + activeCard.description());
    }

    /**
     * Draws the wild effect once, gives each fighter an extra item for the second_helping card,
     * and announces any card that applies in battle.
     */
    private void beginCardForBattle() {
        if (activeCard == null) {
            return;
        }
        if ("wild_card".equals(activeCard.id()) && wildEffectId == null) {
            wildEffectId = ChallengeCards.wildEffect(random.nextDouble());
        }
        if ("second_helping".equals(activeCard.id())) {
            for (ServerPlayer participant : everyoneInTheRound()) {
                ItemStack apple = new ItemStack(Items.f_42436_);
                participant.m_150109_().m_150079_(apple);
                participant.f_36095_.m_38946_();
            }
        }
        if (ChallengeCards.appliesNow(activeCard, true)
                && !"plain_round".equals(activeCard.id())) {
            // The display strips "minecraft:" and turns underscores into spaces.
            String extra = "wild_card".equals(activeCard.id()) && wildEffectId != null
                    ? " (" + wildEffectId.replace("minecraft:", "").replace('_', ' ') + ")"
                    : "";
            announce("Challenge card in play: " + activeCard.name() + extra + " - "
                    + activeCard.description());
        }
    }

    /**
     * OFF, NIGHT and RANDOM add no effects.
     */
    private Map<MobEffect, Integer> mutatorEffects() {
        return switch (activeMutator) {
            case SPEED -> Map.of(MobEffects.f_19596_, 0);
            case LOWGRAVITY -> Map.of(MobEffects.f_19603_, 2, MobEffects.f_19591_, 0);
            case BULWARK -> Map.of(MobEffects.f_19606_, 0);
            default -> Map.of();
        };
    }

    /**
     * Sets both counters equal, so the boss bar starts full; 8 seconds is 160 ticks.
     */
    private void setPhase(Phase newPhase, int seconds, BossEvent.BossBarColor color) {
        phase = newPhase;
        phaseTicks = seconds * TICKS_PER_SECOND;
        phaseTotalTicks = phaseTicks;
        bossBar.m_6451_(color);
        updateBossBar();
    }

    /**
     * Remaining time is rounded up to seconds, so 39 ticks shows as 2 seconds. Progress is
     * remaining over total, clamped to 0..1, and 0 when the total is 0.
     */
    private void updateBossBar() {
        String label = switch (phase) {
            case COUNTDOWN -> "Starts";
            case LOOTING -> "Loot";
            case PROTECTION -> "Fight in";
            case DEATHMATCH -> "Fight";
            case VICTORY -> "Round over";
            default -> "Crystal Chaos";
        };
        bossBar.m_6456_(Component.m_237113_(label + " "
                        + RoundRules.formatTime((phaseTicks + TICKS_PER_SECOND - 1)
                        / TICKS_PER_SECOND) + " | " + alive.size() + " alive")
                .m_130940_(ChatFormatting.WHITE));
        bossBar.m_142711_(phaseTotalTicks == 0 ? 0.0F
                : Math.max(0.0F, Math.min(1.0F,
                        (float) phaseTicks / phaseTotalTicks)));
    }

    private int setLootMinutes(CommandSourceStack source, int minutes) {
        return editSetting(source, "loot", Integer.toString(minutes));
    }

    private int setMode(CommandSourceStack source, Mode selected) {
        return editSetting(source, "mode", selected.name().toLowerCase(Locale.ROOT));
    }

    private int setTeams(CommandSourceStack source, int size) {
        return editSetting(source, "teams", Integer.toString(size));
    }

    private int setMutator(CommandSourceStack source, Mutator selected) {
        return editSetting(source, "mutator", selected.name().toLowerCase(Locale.ROOT));
    }

    private int setArena(CommandSourceStack source, ArenaKind selected) {
        return editSetting(source, "arena", selected.id());
    }

    private int listArenas(CommandSourceStack source) {
        for (ArenaKind value : ArenaKind.values()) {
            source.m_288197_(() -> message(value.id() + " — "
                    + value.title() + ": " + value.description()), false);
        }
        return 1;
    }

    /**
     * Refused during a round; the new value goes through HostSettings.withValue and is saved, and
     * any error leaves the settings unchanged.
     */
    private int editSetting(CommandSourceStack source, String key, String value) {
        if (!requireIdle(source)) return 0;
        try {
            updateHostSettings(hostSettings().withValue(key, value));
            return success(source, hostSettings().summary());
        } catch (IOException | RuntimeException error) {
            return fail(source, "Settings unchanged: " + error.getMessage());
        }
    }

    /**
     * 0 reads as random, 1 as solo.
     */
    private String teamLabel() {
        return teamSize == 0 ? "random" : teamSize == 1 ? "solo" : Integer.toString(teamSize);
    }

    private int settings(CommandSourceStack source) {
        return success(source, "Phase: " + phaseName()
                + "; mode: " + mode.name().toLowerCase(Locale.ROOT)
                + "; loot: " + lootMinutes + " min"
                + "; teams: " + teamLabel()
                + "; mutator: " + mutator.name().toLowerCase(Locale.ROOT)
                + "; arena: " + arena.id()
                + "; active battlefield: " + activeArena.title()
                + "; world: " + activeWorld.title()
                + "; loot rolls x" + lootRollMultiplier()
                + "; alive: " + alive.size() + ".");
    }

    private int help(CommandSourceStack source) {
        source.m_288197_(() -> message("/chaos settings — view the round. /chaos collection — your discoveries."), false);
        source.m_288197_(() -> message(
                "/chaos leaderboard wins|kills|rounds — server rankings. /chaos stats — your record."), false);
        source.m_288197_(() -> message("/chaos return — leave and restore your original loadout. /chaos recover — retry pending recovery."), false);
        source.m_288197_(() -> message("Host: /chaos mode structures|randomblocks|chaos; /chaos time 1..180; /chaos teams solo|2|3|4|random; /chaos arena list; /chaos mutator off|speed|night|lowgravity|bulwark|random."), false);
        source.m_288197_(() -> message("Host controls: /chaos settings set <setting> <value>; /chaos preset list. Settings save for the next round."), false);
        return success(source, "/startround — start; /stopround — abort; /randomround — random mode, world, battlefield, teams and mutator. Settings can change only between rounds.");
    }

    /**
     * Sends the failure itself, so callers only return 0.
     */
    private boolean requireIdle(CommandSourceStack source) {
        if (!hasActiveRound()) {
            return true;
        }
        fail(source, "A round is running. Use /stopround before changing settings or starting another.");
        return false;
    }

    private int stopCommand(CommandSourceStack source) {
        if (!hasActiveRound()) {
            return fail(source, "No round is running.");
        }
        finish("Round stopped by the host.");
        return 1;
    }

    /**
     * Cancellation path: refunds bets, announces and stops, recording no stats, coins or results.
     */
    private void finish(String message) {
        refundBetsForAbandonedRound();
        announce(message);
        pulse("Round over", message, true);
        stop();
    }

    /**
     * Completion path, at most once per round: saves the blueprint, commits results, freezes
     * battle systems, starts the 8-second victory phase and celebration, and opens the post-round
     * vote for everyone who started.
     */
    private void finishCompleted(String message, Set<UUID> winners) {
        if (phase == Phase.VICTORY || !hasActiveRound()) {
            return;
        }
        lastBlueprint = activeBlueprint;
        // Participants are remembered only when a blueprint was in use.
        lastBlueprintParticipants = activeBlueprint == null
                ? Set.of() : Set.copyOf(playerNames.keySet());
        // Runs before setPhase(VICTORY), so the duration it reports still reads the battle's
        // counters.
        completeCompetitiveRound(winners);
        recap.complete(server, Set.copyOf(winners),
                Map.copyOf(pendingKills), startingPlayers >= 2);
        supplyDrops.cancel();
        battleBorder.freeze();
        strengthPenalty.clearAll(server);
        setPhase(Phase.VICTORY, 8,
                BossEvent.BossBarColor.PURPLE);
        announce(message);
        if (!winners.isEmpty()) cue(SoundCues.Moment.VICTORY);
        celebration.start(server, Set.copyOf(winners),
                Set.copyOf(playerNames.keySet()), message);
        postRound = new PostRoundLoop(Set.copyOf(playerNames.keySet()));
        postRoundLastSecond = server.m_129921_();
        announcePostRoundVote();
        for (UUID id : playerNames.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) continue;
            MutableComponent options = Component.m_237113_("Next round: ")
                    .m_130940_(ChatFormatting.GRAY);
            if (lastBlueprint != null) {
                options.m_7220_(Component.m_237113_("[Favorite battlefield] ")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.GOLD)
                                .m_131142_(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND, "/chaos favorite"))
                                .m_131144_(new HoverEvent(
                                        HoverEvent.Action.f_130831_,
                                        Component.m_237113_("Save this original layout to replay on a fresh, undamaged battlefield.")))));
            }
            options.m_7220_(Component.m_237113_("[Map voting]")
                    .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/chaos maps"))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Browse favorites and vote together in the lobby.")))));
            player.m_213846_(options);
        }
    }

    /**
     * Runs once and only for multiplayer rounds: leaderboard kills, deaths and the completed
     * round, then coins, bets, the balance report and loadouts.
     */
    private void completeCompetitiveRound(Set<UUID> winners) {
        if (!hasActiveRound() || startingPlayers < 2 || resultRecorded) {
            return;
        }
        resultRecorded = true;
        LeaderboardService leaderboard = SolleVanMod.leaderboard();
        if (leaderboard != null) {
            for (Map.Entry<UUID, Integer> entry : pendingKills.entrySet()) {
                String name = playerNames.get(entry.getKey());
                // The leaderboard takes one call per kill.
                for (int count = 0; count < entry.getValue(); count++) {
                    leaderboard.recordKill(entry.getKey(), name);
                }
            }
            for (Map.Entry<UUID, Integer> entry : pendingDeaths.entrySet()) {
                String name = playerNames.get(entry.getKey());
                for (int count = 0; count < entry.getValue(); count++) {
                    leaderboard.recordDeath(entry.getKey(), name);
                }
            }
            leaderboard.recordCompletedRound(Map.copyOf(playerNames), Set.copyOf(winners));
        }
        bankPendingCoins();
        payOutBets(winners);
        // Reports elapsed time of the phase still running: a 12,000-tick battle ending with 4,800
        // left gives (12,000 - 4,800) / 20 = 360 seconds.
        balance.finishRound(server, activeRoundId, startingPlayers, mode.name()
                        .toLowerCase(Locale.ROOT),
                winners.size() == 1 ? winners.iterator().next() : null,
                phaseTotalTicks > 0
                        ? (phaseTotalTicks - Math.max(0, phaseTicks)) / TICKS_PER_SECOND
                        : 0);
        recordLoadouts(winners);
    }

    /**
     * WON for the winning team, DIED for a battle death or a counted death, SURVIVED otherwise;
     * errors are only logged.
     */
    private void recordLoadouts(Set<UUID> winners) {
        if (battleKits.isEmpty()) return;
        try {
            LoadoutLedger ledger = LoadoutLedger.get(server);
            long finishedAt = System.currentTimeMillis();
            String roundId = activeRoundId;
            for (Map.Entry<UUID, Map<String, String>> kit : battleKits.entrySet()) {
                UUID player = kit.getKey();
                String outcome = winners.contains(player) ? "WON"
                        : battleDeaths.contains(player) || pendingDeaths.containsKey(player)
                                ? "DIED" : "SURVIVED";
                ledger.record(player, new LoadoutHistory.Loadout(roundId, finishedAt,
                        kit.getValue(), pendingKills.getOrDefault(player, 0),
                        outcome, killedByName.get(player)));
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Could not record this round's loadouts.", error);
        }
    }

    private void settleBetsOnStart() {
        try {
            List<MatchBook.Ticket> refunds = BetLedger.get(server)
                    .beginRound(Set.copyOf(teams.keySet()));
            refundBets(refunds, "bet_not_playing", "was not in the round");
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Could not open the betting book for this round.", error);
        }
    }

    /**
     * Without winners every bet is void and refunded; otherwise the book computes payouts from
     * winners and kills, each paid as coins. A failure leaves the stakes in the book.
     */
    private void payOutBets(Set<UUID> winners) {
        try {
            BetLedger ledger = BetLedger.get(server);
            if (winners.isEmpty()) {
                // Without a winner every bet is void and refunded.
                refundBets(ledger.abandonRound(), "bet_void", "nobody won the round");
                return;
            }
            Map<UUID, Integer> owed = ledger.settle(Set.copyOf(winners),
                    Map.copyOf(pendingKills));
            CoinLedger coins = CoinLedger.get(server);
            owed.forEach((bettor, payout) -> {
                coins.earn(bettor, payout, "bet_won");
                ServerPlayer paid = server.m_6846_().m_11259_(bettor);
                if (paid != null) {
                    paid.m_213846_(message("Your bet came in: "
                            + payout + " Crystals."));
                }
            });
        } catch (RuntimeException error) {
            LogUtils.getLogger().error(
                    "Could not settle this round's bets; the stakes stay in the book.", error);
        }
    }

    /**
     * Refunds every open stake of a round that did not finish.
     */
    private void refundBetsForAbandonedRound() {
        try {
            refundBets(BetLedger.get(server).abandonRound(),
                    "bet_round_abandoned", "the round did not finish");
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Could not refund this round's bets.", error);
        }
    }

    /**
     * Each stake is credited back with the given reason, and online bettors are told why.
     */
    private void refundBets(
            List<MatchBook.Ticket> tickets,
            String reason,
            String explanation) {
        if (tickets.isEmpty()) {
            return;
        }
        CoinLedger coins = CoinLedger.get(server);
        for (MatchBook.Ticket ticket : tickets) {
            coins.earn(ticket.bettor(), ticket.stake(), reason);
            ServerPlayer bettor = server.m_6846_().m_11259_(ticket.bettor());
            if (bettor != null) {
                bettor.m_213846_(message(ticket.stake()
                        + " Crystals came back: " + explanation + "."));
            }
        }
    }

    /**
     * Only positive amounts are banked; the finally block empties the map even after an error, so
     * coins are not paid twice.
     */
    private void bankPendingCoins() {
        if (pendingCoins.isEmpty()) {
            return;
        }
        try {
            CoinLedger ledger = CoinLedger.get(server);
            for (Map.Entry<UUID, Integer> pending : pendingCoins.entrySet()) {
                if (pending.getValue() <= 0) {
                    continue;
                }
                ledger.earn(pending.getKey(), pending.getValue(), "kills");
                ServerPlayer player = server.m_6846_().m_11259_(pending.getKey());
                if (player != null) {
                    player.m_213846_(message(
                            "+" + pending.getValue() + " Crystals banked from this round."));
                    SoundPlayer.toPlayer(player, SoundCues.Moment.CRYSTALS_EARNED);
                }
            }
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Could not bank this round's Crystals.", error);
        } finally {
            pendingCoins.clear();
        }
    }

    /**
     * Sounds reach online living fighters, not spectators.
     */
    private void cue(SoundCues.Moment moment) {
        SoundPlayer.toEach(everyoneInTheRound(), moment);
    }

    /**
     * Shown to alive players and spectators, each once since the audience is a set, with fade-in
     * 0, stay 25 and fade-out 10 ticks.
     */
    private void pulse(String title, String subtitle, boolean playerSound) {
        Set<UUID> audience = new LinkedHashSet<>(alive);
        audience.addAll(spectators);
        for (UUID id : audience) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                continue;
            }
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(0, 25, 10));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237113_(title).m_130940_(ChatFormatting.LIGHT_PURPLE)));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237113_(subtitle).m_130940_(ChatFormatting.WHITE)));
            if (playerSound) {
                player.m_6330_(SoundEvents.f_11871_,
                        SoundSource.PLAYERS, 0.45F, 1.2F);
            }
        }
    }

    private void actionBar(String text) {
        Set<UUID> audience = new LinkedHashSet<>(alive);
        audience.addAll(spectators);
        for (UUID id : audience) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                player.m_5661_(Component.m_237113_(text)
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    /**
     * Goes to every online player, not only those in the round.
     */
    private void announce(String text) {
        server.m_6846_().m_240416_(message(text), false);
    }

    /**
     * Light purple prefix, white text.
     */
    private static Component message(String text) {
        return Component.m_237113_("[Crystal Chaos] ")
                .m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.WHITE));
    }

    private int success(CommandSourceStack source, String text) {
        source.m_288197_(() -> message(text), false);
        return 1;
    }

    /**
     * Records the reason and returns 0, the failed command's result.
     */
    private int fail(CommandSourceStack source, String text) {
        lastFailure = text;
        source.m_81352_(message(text));
        return 0;
    }

    /**
     * Fallback text when no command has failed yet.
     */
    public String lastFailure() {
        return lastFailure == null ? "no recorded reason" : lastFailure;
    }
}
