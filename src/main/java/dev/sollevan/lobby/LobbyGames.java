/*
 * Runs two between-round minigames in the lobby dimension: a timed parkour course with
 * checkpoints, and a 30-second game of punching the lit block on a 5×3 wall. It also keeps a
 * leaderboard text display up to date and registers the /lobby commands. Each server gets its own
 * State, which holds one Run per player UUID and at most one Smash session. The end phase of every
 * server tick advances each run and the smash session, cancels everything while a round is active,
 * and refreshes the board every 100 ticks. Finished games are sent to LobbyRecords, and a change
 * in its revision number tells the board to redraw.
 */
package dev.sollevan.lobby;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.RoundManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lobby games played between rounds: Crystal Run, a timed checkpoint parkour course,
 * and Crystal Smash, a wall of crystals that light up to be punched.
 */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class LobbyGames {
    /**
     * Tag used to find the leaderboard display entity; updateBoard keeps the first match and
     * discards any others.
     */
    public static final String BOARD_TAG = "sollevan_lobby_board";
    /**
     * 20 ticks × 60 × 10 = 12000 ticks, the ten minutes named in the timeout message.
     */
    public static final int RUN_LIMIT_TICKS = 20 * 60 * 10;
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second.
     */
    public static final int SMASH_TICKS = 30 * 20;
    /**
     * The wall lies in the plane z = 12, and its rows run from this y up to y + 2 (99 to 101).
     */
    public static final int SMASH_WALL_Z = 12;
    public static final int SMASH_WALL_Y = 99;
    /**
     * The console sits three blocks in front of the wall at (0, 99, 9); punching it starts a smash
     * session.
     */
    public static final BlockPos SMASH_CONSOLE = new BlockPos(0, SMASH_WALL_Y, SMASH_WALL_Z - 3);
    private static final BlockState WALL_IDLE = Blocks.f_152490_.m_49966_();
    private static final BlockState WALL_LIT = Blocks.f_220859_.m_49966_();
    private static final BlockPos BOARD = new BlockPos(0, 103, 16);
    /**
     * Weak keys let a server's State be released once the server object is unreachable; stopping
     * also removes the entry itself.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private LobbyGames() {}

    /**
     * started is -1 while the timer waits for the player to leave the start and 0 once it runs.
     * checkpoint is the last checkpoint reached, with 0 meaning the start. elapsed counts ticks
     * since the timer began.
     */
    private static final class Run {
        final UUID player;
        int started = -1;
        int checkpoint;
        int elapsed;

        Run(UUID player) {
            this.player = player;
        }
    }

    /**
     * remaining counts down from SMASH_TICKS. lit is the block currently lit, or null. last stops
     * the same cell lighting twice in a row. relightIn counts down to the next lighting, so the
     * first block lights on the tenth tick.
     */
    private static final class Smash {
        final UUID player;
        int remaining = SMASH_TICKS;
        int score;
        BlockPos lit;
        BlockPos last;
        int litAge;
        int relightIn = 10;

        Smash(UUID player) {
            this.player = player;
        }
    }

    private static final class State {
        final Map<UUID, Run> runs = new HashMap<>();
        Smash smash;
        /**
         * Stays -1 until a board has been written, so the first update always draws the text.
         */
        int boardRevision = -1;
        final Random random = new Random();
    }

    private static State state(MinecraftServer server) {
        // Creates the State lazily; the read-only paths use STATES.get so that they never create
        // one.
        return STATES.computeIfAbsent(server, ignored -> new State());
    }

    /** Block shown at a lobby position for the course, the smash wall and its console; null elsewhere. */
    public static BlockState cell(int x, int y, int z) {
        // Course blocks take priority over the wall and the console when positions overlap.
        LobbyCourse.Kind kind = LobbyCourse.kindAt(x, y, z);
        if (kind != null) return switch (kind) {
            case START -> Blocks.f_50531_.m_49966_();
            case CHECKPOINT -> Blocks.f_50268_.m_49966_();
            case FINISH -> Blocks.f_50090_.m_49966_();
            case STEP -> Blocks.f_152555_.m_49966_();
            case PAD -> Blocks.f_50492_.m_49966_();
        };
        if (isWall(x, y, z)) return WALL_IDLE;
        if (x == SMASH_CONSOLE.m_123341_() && y == SMASH_CONSOLE.m_123342_() && z == SMASH_CONSOLE.m_123343_())
            return Blocks.f_50729_.m_49966_();
        return null;
    }

    static boolean isWall(int x, int y, int z) {
        // Covers x from -2 to 2 and y from 99 to 101 at z = 12, which makes 15 cells.
        return z == SMASH_WALL_Z && x >= -2 && x <= 2 && y >= SMASH_WALL_Y && y <= SMASH_WALL_Y + 2;
    }

    /**
     * Any false condition blocks a start, and tick() and tickSmash use the same test to cancel
     * games already running. Both a missing RoundManager and an active round make every player
     * unusable.
     */
    private static boolean usable(ServerPlayer player) {
        RoundManager rounds = SolleVanMod.rounds();
        return !(player instanceof FakePlayer) && rounds != null && !rounds.hasActiveRound()
                && !rounds.hasRecovery(player)
                && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                && !player.m_150110_().f_35935_ && !player.m_21255_()
                && ChaosLobby.isLobby(player.m_9236_()) && ChaosLobby.gamesReady(player.m_20194_());
    }

    public static boolean startRun(ServerPlayer player) {
        if (!usable(player)) return false;
        // Silently ends any run or smash session the player already owns, so a player is only ever
        // in one game.
        cancel(player, false);
        LobbyCourse.Pad start = LobbyCourse.start();
        player.m_8999_(player.m_284548_(), start.standX(), start.standY(), start.standZ(), -90f, 0f);
        player.f_19789_ = 0f;
        // Replaces any earlier Run with a fresh one whose timer waits (started = -1); tickRun
        // starts it later.
        state(player.m_20194_()).runs.put(player.m_20148_(), new Run(player.m_20148_()));
        player.m_5661_(Component.m_237113_("CRYSTAL RUN • Step off the green start to begin the timer")
                .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Acts as a small state machine. While the timer waits, it returns until the player is off the
     * start pad and airborne above y 99.5, and landing on the floor keeps it waiting. Once the
     * timer runs, it checks in order: timeout, the start pad, the next checkpoint, the finish, a
     * fall, and then the progress display.
     */
    private static void tickRun(ServerPlayer player, Run run) {
        LobbyCourse.Pad pad = standingPad(player);
        if (run.started < 0) {
            if (pad != null && pad.kind() == LobbyCourse.Kind.START) return;
            // The timer starts once the player is airborne above the floor after leaving the start
            if (!player.m_20096_() && player.m_20186_() > 99.5) {
                // The run falls through to elapsed++ on this same tick, so the first airborne tick
                // counts as 1.
                run.started = 0;
                run.elapsed = 0;
            } else if (onFloor(player)) {
                run.started = -1;
                return;
            } else return;
        }
        run.elapsed++;
        // A run is dropped on tick 12001, without being recorded.
        if (run.elapsed > RUN_LIMIT_TICKS) {
            state(player.m_20194_()).runs.remove(player.m_20148_());
            player.m_213846_(prefix().m_7220_(Component.m_237113_("Crystal Run timed out after 10 minutes.")));
            return;
        }
        if (pad != null) {
            // Going back to the start pad clears progress and stops the timer; elapsed is zeroed
            // when the player next lifts off.
            if (pad.kind() == LobbyCourse.Kind.START) {
                run.started = -1;
                run.checkpoint = 0;
                return;
            }
            if (pad.kind() == LobbyCourse.Kind.CHECKPOINT) {
                int number = checkpointNumber(pad);
                // Only the next checkpoint in order counts. With checkpoint = 1, landing on
                // checkpoint 2 advances the run, while landing on 1 or 3 changes nothing.
                if (number == run.checkpoint + 1) {
                    run.checkpoint = number;
                    player.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, .7f, 1.4f);
                    player.m_5661_(Component.m_237113_("Checkpoint " + number + "/" + LobbyCourse.checkpointCount()
                            + " • " + format(run.elapsed)).m_130940_(ChatFormatting.GREEN), true);
                    return;
                }
            }
            // The finish only counts once every checkpoint has been reached; before that it is
            // treated like any other pad.
            if (pad.kind() == LobbyCourse.Kind.FINISH && run.checkpoint == LobbyCourse.checkpointCount()) {
                finishRun(player, run);
                return;
            }
        }
        // Touching the floor sends the player back to the last checkpoint and keeps the direction
        // they were facing. At checkpoint 0 the timer goes back to waiting, so the next departure
        // restarts from zero.
        if (onFloor(player)) {
            LobbyCourse.Pad back = LobbyCourse.checkpoint(run.checkpoint);
            player.m_8999_(player.m_284548_(), back.standX(), back.standY(), back.standZ(),
                    player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0f;
            player.m_5661_(Component.m_237113_("Fell! Back to " + (run.checkpoint == 0 ? "the start" : "checkpoint " + run.checkpoint)
                    + " • the clock keeps running").m_130940_(ChatFormatting.GOLD), true);
            if (run.checkpoint == 0) run.started = -1;
            return;
        }
        // Updates the action bar every 5 ticks so that it does not replace the checkpoint and fall
        // messages on every tick.
        if (run.elapsed % 5 == 0)
            player.m_5661_(Component.m_237113_("CRYSTAL RUN " + format(run.elapsed)
                    + " • checkpoint " + run.checkpoint + "/" + LobbyCourse.checkpointCount()).m_130940_(ChatFormatting.AQUA), true);
    }

    private static void finishRun(ServerPlayer player, Run run) {
        // The run is removed before recording, so a later tick cannot finish the same run twice.
        state(player.m_20194_()).runs.remove(player.m_20148_());
        LobbyRecords records = LobbyRecords.get(player.m_284548_());
        // The previous best is read before submit, so the subtitle can show the old record when it
        // is not beaten.
        LobbyRecords.Entry previous = records.best(LobbyRecords.Game.CRYSTAL_RUN, player.m_20148_());
        boolean best = records.submit(LobbyRecords.Game.CRYSTAL_RUN, player.m_20148_(), player.m_36316_().getName(), run.elapsed);
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, .8f, 1.2f);
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(format(run.elapsed)).m_130940_(ChatFormatting.AQUA)));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(best ? "NEW PERSONAL BEST"
                : "Best: " + format(previous.value())).m_130940_(ChatFormatting.WHITE)));
        player.m_213846_(prefix().m_7220_(Component.m_237113_("Crystal Run finished in " + format(run.elapsed)
                + (best ? " - new personal best!" : ".") + " "))
                .m_7220_(button("[Run again]", "/lobby parkour", "Teleport to the start")));
    }

    /**
     * Returns a pad only when m_20096_ is true, sampling the block 0.2 below the feet; feet at y
     * 100.0 sample y 99.8, which is block 99.
     */
    private static LobbyCourse.Pad standingPad(ServerPlayer player) {
        if (!player.m_20096_()) return null;
        BlockPos below = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - .2, player.m_20189_());
        return LobbyCourse.platformAt(below.m_123341_(), below.m_123342_(), below.m_123343_());
    }

    /**
     * Counts as the floor only when m_20096_ is true and y is below 99.6, so standing on raised
     * pads never triggers a fall.
     */
    private static boolean onFloor(ServerPlayer player) {
        return player.m_20096_() && player.m_20186_() < 99.6;
    }

    /**
     * Turns a pad index into its 1-based place in CHECKPOINTS. An unlisted pad gives -1, which can
     * never equal checkpoint + 1.
     */
    private static int checkpointNumber(LobbyCourse.Pad pad) {
        for (int i = 0; i < LobbyCourse.CHECKPOINTS.length; i++)
            if (LobbyCourse.CHECKPOINTS[i] == pad.index()) return i + 1;
        return -1;
    }

    public static boolean startSmash(ServerPlayer player) {
        if (!usable(player)) return false;
        State state = state(player.m_20194_());
        // There is one session per server; only its owner may restart it, and that replaces the
        // current session.
        if (state.smash != null && !state.smash.player.equals(player.m_20148_())) {
            player.m_213846_(prefix().m_7220_(Component.m_237113_("Crystal Smash is in use - try again in a moment.")));
            return false;
        }
        cancel(player, false);
        // Clears any crystal left lit before the new session begins.
        resetWall(player.m_284548_());
        // Places the player at (0.5, 99, 8.5), facing yaw 0 toward the wall.
        player.m_8999_(player.m_284548_(), 0.5, SMASH_WALL_Y, SMASH_WALL_Z - 3.5, 0f, 0f);
        state.smash = new Smash(player.m_20148_());
        player.m_5661_(Component.m_237113_("CRYSTAL SMASH • punch the glowing crystals! 30 seconds")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    private static void tickSmash(MinecraftServer server, State state) {
        Smash smash = state.smash;
        ServerPlayer player = server.m_6846_().m_11259_(smash.player);
        ServerLevel lobby = server.m_129880_(ChaosLobby.DIMENSION);
        // The session ends without recording if the owner is offline, the lobby level is missing,
        // usable fails, or m_20275_ from the wall point (0.5, 99, 12) exceeds 144.
        if (player == null || lobby == null || !usable(player)
                || player.m_20275_(0.5, SMASH_WALL_Y, SMASH_WALL_Z) > 144) {
            endSmash(server, state, false);
            return;
        }
        // The value is decremented before the test, so a 600-tick session completes on its 600th
        // tick and records the score.
        if (--smash.remaining <= 0) {
            endSmash(server, state, true);
            return;
        }

        // litAge is incremented before the comparison, so an unhit block stays lit for 30 ticks
        // and goes dark on the 31st. relightIn = 2 is decremented once below on the same tick, so
        // the next block lights one tick later.
        if (smash.lit != null && ++smash.litAge > 30) {
            lobby.m_7731_(smash.lit, WALL_IDLE, 3);
            smash.lit = null;
            smash.relightIn = 2;
        }
        if (smash.lit == null && --smash.relightIn <= 0) {
            BlockPos next;
            // Rerolls among the 15 cells until the choice differs from the previous one.
            do next = new BlockPos(-2 + state.random.nextInt(5), SMASH_WALL_Y + state.random.nextInt(3), SMASH_WALL_Z);
            while (next.equals(smash.last));
            smash.lit = next;
            smash.last = next;
            smash.litAge = 0;
            lobby.m_7731_(next, WALL_LIT, 3);
        }
        // Seconds are rounded up: 599 remaining gives (599+19)/20 = 30s, and 20 remaining gives
        // 1s.
        if (smash.remaining % 10 == 0)
            player.m_5661_(Component.m_237113_("CRYSTAL SMASH " + smash.score
                    + " hits • " + ((smash.remaining + 19) / 20) + "s").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    private static void endSmash(MinecraftServer server, State state, boolean completed) {
        Smash smash = state.smash;
        // The session is cleared before the wall is reset, so no later tick or punch can still use
        // it.
        state.smash = null;
        ServerLevel lobby = server.m_129880_(ChaosLobby.DIMENSION);
        if (lobby != null) resetWall(lobby);
        // Only sessions that ran their full time are recorded; a cancelled session's score is
        // discarded.
        if (!completed || smash == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(smash.player);
        if (player == null || lobby == null) return;
        boolean best = LobbyRecords.get(lobby).submit(LobbyRecords.Game.CRYSTAL_SMASH, player.m_20148_(),
                player.m_36316_().getName(), smash.score);
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, .8f, 1f);
        player.m_213846_(prefix().m_7220_(Component.m_237113_("Crystal Smash: " + smash.score + " hits"
                + (best ? " - new personal best!" : ".") + " "))
                .m_7220_(button("[Play again]", "/lobby smash", "Start another 30-second round")));
    }

    /**
     * Writes only cells that differ from the idle state, and skips any cell whose m_7131_ lookup
     * on (x >> 4, 0) returns null.
     */
    private static void resetWall(ServerLevel lobby) {
        for (int x = -2; x <= 2; x++)
            for (int y = SMASH_WALL_Y; y <= SMASH_WALL_Y + 2; y++) {
                BlockPos pos = new BlockPos(x, y, SMASH_WALL_Z);
                if (lobby.m_7726_().m_7131_(x >> 4, 0) != null
                        && !lobby.m_8055_(pos).equals(WALL_IDLE))
                    lobby.m_7731_(pos, WALL_IDLE, 3);
            }
    }

    /**
     * Runs at the highest priority and handles lobby punches in two ways: at the console, or on
     * the lit block.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void punch(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ChaosLobby.isLobby(player.m_9236_())) return;
        BlockPos pos = event.getPos();
        State state = state(player.m_20194_());
        if (pos.equals(SMASH_CONSOLE)) {
            // Punching the console starts a session when none exists. The owner's own punch on the
            // console does nothing, and any other player is told it is in use.
            if (state.smash == null) startSmash(player);
            else if (!state.smash.player.equals(player.m_20148_()))
                player.m_5661_(Component.m_237113_("Crystal Smash is in use").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        Smash smash = state.smash;
        // Only the owner's punch on the block lit right now scores; other wall cells are ignored.
        if (smash == null || !smash.player.equals(player.m_20148_()) || !pos.equals(smash.lit)) return;
        smash.score++;
        player.m_284548_().m_7731_(pos, WALL_IDLE, 3);
        smash.lit = null;
        // The next block lights after a random delay of 3 to 8 ticks.
        smash.relightIn = 3 + state.random.nextInt(6);
        // Pitch rises by 0.02 for each hit and stops at 2.0 from score 40 onward.
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1f,
                1.2f + Math.min(.8f, smash.score * .02f));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the end phase counts, so each server tick advances the games once.
        if (event.phase != TickEvent.Phase.END) return;
        tick(event.getServer());
    }

    public static void tick(MinecraftServer server) {
        State state = STATES.get(server);
        RoundManager rounds = SolleVanMod.rounds();
        if (rounds != null && rounds.hasActiveRound()) {
            // Games are cancelled with a message only when something is running, so a long round
            // does not send the message every tick.
            if (state != null && (!state.runs.isEmpty() || state.smash != null)) cancelAll(server, "A round is starting - lobby games paused.");
            return;
        }
        if (state != null) {
            // Iterates over a copy, because the removals here and the removal inside tickRun
            // change the map.
            for (UUID id : java.util.List.copyOf(state.runs.keySet())) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player == null || !usable(player)) {
                    state.runs.remove(id);
                    if (player != null) player.m_5661_(Component.m_237113_("Crystal Run cancelled.")
                                .m_130940_(ChatFormatting.GRAY), true);
                } else tickRun(player, state.runs.get(id));
            }
            if (state.smash != null) tickSmash(server, state);
        }
        // The board refresh also runs when no game State exists, so records show up after a
        // restart.
        if (server.m_129921_() % 100 == 0) updateBoard(server);
    }


    /**
     * Removes the player's run and ends their smash session without recording it. The message is
     * sent only when announce is true and something was actually stopped.
     */
    public static void cancel(ServerPlayer player, boolean announce) {
        State state = STATES.get(player.m_20194_());
        if (state == null) return;
        boolean had = state.runs.remove(player.m_20148_()) != null;
        if (state.smash != null && state.smash.player.equals(player.m_20148_())) {
            endSmash(player.m_20194_(), state, false);
            had = true;
        }
        if (had && announce) player.m_213846_(prefix().m_7220_(Component.m_237113_("Left the lobby game.")));
    }

    public static void cancelAll(MinecraftServer server, String reason) {
        State state = STATES.get(server);
        if (state == null) return;
        // Collects the affected players before clearing, so each one still gets the reason
        // message.
        java.util.List<UUID> affected = new java.util.ArrayList<>(state.runs.keySet());
        if (state.smash != null) affected.add(state.smash.player);
        state.runs.clear();
        if (state.smash != null) endSmash(server, state, false);
        for (UUID id : affected) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) player.m_213846_(prefix().m_7220_(Component.m_237113_(reason)));
        }
    }

    public static boolean running(ServerPlayer player) {
        State state = STATES.get(player.m_20194_());
        return state != null && (state.runs.containsKey(player.m_20148_())
                || state.smash != null && state.smash.player.equals(player.m_20148_()));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, false);
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player, false);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // The entry is removed for good; a crystal left lit is reset only when a session was
        // active.
        State state = STATES.remove(event.getServer());
        if (state == null || state.smash == null) return;
        ServerLevel lobby = event.getServer().m_129880_(ChaosLobby.DIMENSION);
        if (lobby != null) resetWall(lobby);
    }

    private static void updateBoard(MinecraftServer server) {
        ServerLevel lobby = server.m_129880_(ChaosLobby.DIMENSION);
        // Skips the update when the lobby is missing, games are not ready, the board's m_7131_
        // lookup returns null, or m_6907_ returns an empty list.
        if (lobby == null || !ChaosLobby.gamesReady(server)
                || lobby.m_7726_().m_7131_(BOARD.m_123341_() >> 4, BOARD.m_123343_() >> 4) == null
                || lobby.m_6907_().isEmpty()) return;
        State state = state(server);
        LobbyRecords records = LobbyRecords.get(lobby);
        java.util.List<Display.TextDisplay> boards = new java.util.ArrayList<>(lobby.m_143280_(EntityTypeTest.m_156916_(Display.TextDisplay.class),
                display -> display.m_19880_().contains(BOARD_TAG)));
        while (boards.size() > 1) boards.remove(boards.size() - 1).m_146870_();
        // An existing board is rewritten only after the records revision changes.
        if (!boards.isEmpty() && state.boardRevision == records.revision()) return;

        Display.TextDisplay board = boards.isEmpty() ? EntityType.f_268607_.m_20615_(lobby) : boards.get(0);
        if (board == null) return;
        // The text fields are changed through a save, modify and load of the entity's tag, then
        // applied with m_20258_.
        CompoundTag tag = board.m_20240_(new CompoundTag());
        tag.m_128359_("text", Component.Serializer.m_130703_(boardText(records)));
        tag.m_128359_("billboard", "center");
        tag.m_128405_("line_width", 220);
        tag.m_128405_("background", 0x9910182A);
        board.m_20258_(tag);
        // A board is placed and tagged only when it is new; an existing board keeps its position.
        if (boards.isEmpty()) {
            // Places the board at the block's centre with yaw 180.
            board.m_7678_(BOARD.m_123341_() + .5, BOARD.m_123342_(), BOARD.m_123343_() + .5, 180f, 0f);
            board.m_20049_(BOARD_TAG);
            lobby.m_7967_(board);
        }
        // Stores the revision so that later calls skip the rewrite until the records change.
        state.boardRevision = records.revision();
    }

    private static Component boardText(LobbyRecords records) {
        MutableComponent text = Component.m_237113_("CRYSTAL PLAZA GAMES\n")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
        text.m_7220_(Component.m_237113_("Crystal Run (fastest)\n").m_130940_(ChatFormatting.AQUA));
        // Shows the top three of each game; the run uses formatted times and the smash uses raw
        // hit counts.
        appendTop(text, records.top(LobbyRecords.Game.CRYSTAL_RUN, 3), true);
        text.m_7220_(Component.m_237113_("Crystal Smash (hits)\n").m_130940_(ChatFormatting.LIGHT_PURPLE));
        appendTop(text, records.top(LobbyRecords.Game.CRYSTAL_SMASH, 3), false);
        text.m_7220_(Component.m_237113_("/lobby games").m_130940_(ChatFormatting.GRAY));
        return text;
    }

    private static void appendTop(MutableComponent text, java.util.List<LobbyRecords.Entry> entries, boolean time) {
        // An empty list prints a placeholder line; otherwise the entries are numbered from 1.
        if (entries.isEmpty()) text.m_7220_(Component.m_237113_("  no records yet\n").m_130940_(ChatFormatting.GRAY));
        for (int i = 0; i < entries.size(); i++) {
            LobbyRecords.Entry entry = entries.get(i);
            text.m_7220_(Component.m_237113_((i + 1) + ". " + entry.name() + "  "
                    + (time ? format(entry.value()) : entry.value()) + "\n").m_130940_(ChatFormatting.WHITE));
        }
    }

    /**
     * Turns ticks into m:ss.hh, with 50 ms per tick. For example, 1234 ticks is 61700 ms, which
     * prints as "1:01.70"; the hundredths are always multiples of 5.
     */
    public static String format(int ticks) {
        long millis = ticks * 50L;
        return String.format(Locale.ROOT, "%d:%02d.%02d",
                millis / 60_000L, millis / 1000 % 60, millis % 1000 / 10);
    }

    private static MutableComponent prefix() {
        return Component.m_237113_("[Crystal Plaza] ").m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Builds aqua chat text that runs the command when clicked and shows the hover text on hover.
     */
    private static MutableComponent button(String label, String command, String hover) {
        return Component.m_237113_(label).m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover))));
    }

    /**
     * Lists each game as a button that runs the matching /lobby subcommand, then returns 1 as a
     * success.
     */
    private static int menu(CommandSourceStack source) {
        source.m_288197_(() -> prefix().m_7220_(Component.m_237113_("Waiting-room games (no items, no match stats):\n")
                .m_130940_(ChatFormatting.WHITE))
                .m_7220_(button("[Crystal Run]", "/lobby parkour",
                        "Timed checkpoint parkour around the plaza edge. Falling returns you to your checkpoint."))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button("[Crystal Smash]", "/lobby smash",
                        "30 seconds: punch the glowing crystals on the wall. Or punch the lodestone."))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button("[Records]", "/lobby records", "Personal bests for both games"))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button("[Stop]", "/lobby quit", "Leave your current lobby game")), false);
        return 1;
    }

    private static int records(CommandSourceStack source) throws CommandSyntaxException {
        ServerLevel lobby = source.m_81377_().m_129880_(ChaosLobby.DIMENSION);
        if (lobby == null) {
            source.m_81352_(Component.m_237113_("Crystal Plaza is unavailable."));
            return 0;
        }
        // The top table goes to any sender, but personal bests only go to a sender that is a
        // ServerPlayer; a game with no record shows "-".
        source.m_288197_(() -> prefix().m_7220_(boardText(LobbyRecords.get(lobby))), false);
        if (source.m_81373_() instanceof ServerPlayer player) {
            LobbyRecords records = LobbyRecords.get(lobby);
            LobbyRecords.Entry run = records.best(LobbyRecords.Game.CRYSTAL_RUN, player.m_20148_());
            LobbyRecords.Entry smash = records.best(LobbyRecords.Game.CRYSTAL_SMASH, player.m_20148_());
            source.m_288197_(() -> Component.m_237113_("Your bests: Crystal Run "
                    + (run == null ? "-" : format(run.value()))
                    + " • Crystal Smash " + (smash == null ? "-" : smash.value() + " hits"))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int start(CommandSourceStack source, boolean parkour) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The player must already be in the lobby; starting never moves a player there from
        // another dimension.
        if (!ChaosLobby.isLobby(player.m_9236_())) {
            source.m_81352_(Component.m_237113_("Lobby games are played in Crystal Plaza. Use /lobby first."));
            return 0;
        }
        boolean started = parkour ? startRun(player) : startSmash(player);
        // The generic error is skipped when the player is already in a game, so a failed restart
        // during one's own game stays quiet.
        if (!started && !running(player))
            source.m_81352_(Component.m_237113_("Lobby games are available only between rounds, once Crystal Plaza is ready."));
        return started ? 1 : 0;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Sets up /lobby with the games, parkour, smash, records and quit subcommands; parkour and
        // smash share start().
        event.getDispatcher().register(Commands.m_82127_("lobby")
                .then(Commands.m_82127_("games").executes(context -> menu(context.getSource())))
                .then(Commands.m_82127_("parkour").executes(context -> start(context.getSource(), true)))
                .then(Commands.m_82127_("smash").executes(context -> start(context.getSource(), false)))
                .then(Commands.m_82127_("records").executes(context -> records(context.getSource())))
                .then(Commands.m_82127_("quit").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    // Returns 1 only when something was stopped, and cancel announces the stop in
                    // that case.
                    boolean had = running(player);
                    cancel(player, true);
                    return had ? 1 : 0;
                })));
    }
}
