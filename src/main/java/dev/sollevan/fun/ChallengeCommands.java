/*
 * Registers the /chaos surprise and /chaos hype subcommands and plays the hype countdown on server
 * ticks. surprise only prints a randomly drawn preset, arena and house challenge, and changes no
 * setting. hype stores an anchor position, a dimension and a list of nearby player UUIDs in a
 * per-server LobbyState, then starts that state's HypeSequence. Each tick advances the state's
 * counter, asks the sequence for a number and sends it as a title to the stored players. Server
 * stop removes the state, so a later server instance starts fresh.
 */
package dev.sollevan.fun;

import com.mojang.brigadier.CommandDispatcher;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.RoundManager;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class ChallengeCommands {
    /**
     * Keyed by server object identity, not equals, so each running server instance gets its own
     * lobby state until reset removes it.
     */
    private static final Map<MinecraftServer, LobbyState> STATES = new IdentityHashMap<>();
    /**
     * Drawn by index with nextInt(size); with these 8 entries the index is 0 to 7.
     */
    private static final List<String> HOUSE_CHALLENGES = List.of(
            "Keep your first weapon until the final fight.",
            "Limit your battle hotbar to three combat items.",
            "Try winning with a weapon from a mod you have never used.",
            "Take only one item from each structure chest.",
            "Agree to a no-shields final battle.",
            "Agree to a melee-only final battle.",
            "Save your highest-tier find as a surprise for the final fight.",
            "Let the first player who finds a Legendary name this round.");

    private ChallengeCommands() {
    }

    private static final class LobbyState {
        final HypeSequence sequence = new HypeSequence();
        /**
         * Per-server clock, counted only by tick and passed to the sequence as its time; it starts
         * once the first hype call creates the state.
         */
        long ticks;
        ResourceKey<Level> dimension;
        Vec3 anchor;
        /**
         * Player UUIDs rather than player objects, so each tick looks players up again and skips
         * anyone who has left.
         */
        List<UUID> audience = List.of();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The manager is passed as a supplier and read when a command runs, so it may still be
        // null at registration.
        register(event.getDispatcher(), SolleVanMod::rounds);
    }

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            Supplier<RoundManager> manager) {
        // The hype branch is gated here by m_6761_(2), and hype checks the same condition again.
        dispatcher.register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("surprise").executes(context -> surprise(
                        context.getSource(), manager.get())))
                .then(Commands.m_82127_("hype")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> hype(
                                context.getSource(), manager.get()))));
    }

    private static int surprise(
            CommandSourceStack source, RoundManager rounds) {
        if (rounds == null) {
            return fail(source, "Crystal Chaos is still starting.");
        }
        // Copies the preset names into a list so one can be picked by random index.
        List<String> presets =
                List.copyOf(rounds.hostSettingsStore().presets().keySet());
        String preset = presets.get(ThreadLocalRandom.current()
                .nextInt(presets.size()));
        List<ArenaKind> arenas = ArenaKind.choices();
        ArenaKind arena = arenas.get(ThreadLocalRandom.current()
                .nextInt(arenas.size()));
        String challenge = HOUSE_CHALLENGES.get(ThreadLocalRandom.current()
                .nextInt(HOUSE_CHALLENGES.size()));
        source.m_288197_(() -> message("Optional challenge suggestion: preset '"
                + preset + "' in " + arena.title() + ". " + challenge
                + " This is a suggestion only; settings and rules have not "
                + "changed. The host can use /chaos preset load " + preset
                + " and /chaos arena " + arena.id() + "."), false);
        return 1;
    }

    private static int hype(
            CommandSourceStack source, RoundManager rounds) {
        // Repeats the gate from the command tree, so calls that reach this method directly are
        // still checked.
        if (!source.m_6761_(2)) {
            return fail(source, "Only the host can start lobby hype.");
        }
        if (rounds == null) {
            return fail(source, "Crystal Chaos is still starting.");
        }
        ServerPlayer host = source.m_230896_();
        if (host == null) {
            return fail(source, "Use /chaos hype as a player in the lobby.");
        }
        // Refused during an active round, inside a round dimension, or while the host is still in
        // recovery.
        if (rounds.hasActiveRound()
                || RoundManager.isRoundDimension(
                        host.m_9236_().m_46472_())
                || rounds.hasRecovery(host)) {
            return fail(source,
                    "Lobby hype is available between rounds after player recovery finishes.");
        }
        MinecraftServer server = source.m_81377_();
        // Reuses an existing state, so the sequence's cooldown survives between hype calls on the
        // same server.
        LobbyState state = STATES.computeIfAbsent(
                server, ignored -> new LobbyState());
        // start decides from the current tick count; when it refuses, the same count yields the
        // remaining seconds for the message.
        if (!state.sequence.start(state.ticks)) {
            return fail(source, "Lobby hype is cooling down for "
                    + state.sequence.remainingSeconds(state.ticks) + " seconds.");
        }
        state.dimension = host.m_9236_().m_46472_();
        state.anchor = host.m_20182_();
        // Taken once when hype starts: only players in the host's level, within the 1024.0 bound
        // from the host and not in recovery, capped at 64.
        state.audience = server.m_6846_().m_11314_().stream()
                .filter(player -> player.m_9236_() == host.m_9236_())
                .filter(player -> player.m_20280_(host) <= 1024.0D)
                .filter(player -> !rounds.hasRecovery(player))
                .limit(64)
                .map(Entity::m_20148_)
                .toList();
        source.m_288197_(() -> message(
                "Lobby hype! This countdown is cosmetic; /startround begins "
                        + "the real round."), false);
        return 1;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, only in the END phase; LOWEST priority places it after other
        // handlers of this event.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tick(event.getServer(), SolleVanMod.rounds());
    }

    public static void tick(
            MinecraftServer server, RoundManager rounds) {
        // Nothing happens until some hype call has created the state.
        LobbyState state = STATES.get(server);
        if (state == null) {
            return;
        }
        state.ticks++;
        // The flag tells the sequence whether the lobby is still usable: a manager exists and no
        // round is active.
        int number = state.sequence.pulse(state.ticks,
                rounds != null && !rounds.hasActiveRound());
        // A negative number means nothing to show this tick; once the sequence has stopped
        // running, the audience is cleared.
        if (number < 0) {
            if (!state.sequence.running()) {
                state.audience = List.of();
            }
            return;
        }
        // Stops here if the stored dimension has no loaded level or is a round dimension.
        ServerLevel world = server.m_129880_(state.dimension);
        if (world == null
                || RoundManager.isRoundDimension(state.dimension)) {
            return;
        }
        // Zero is the final beat: for example 3, 2, 1 show as bold aqua digits, and 0 shows
        // "Crystal Chaos!".
        Component title = Component.m_237113_(
                        number == 0 ? "Crystal Chaos!" : Integer.toString(number))
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD);
        Component subtitle = Component.m_237113_(number == 0
                ? "Ready when you are"
                : "Lobby hype \u2014 the host starts the real round");
        for (UUID id : state.audience) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // Filters again each tick with the same 1024.0 bound, now measured from the stored
            // anchor, because players may have moved, changed level or entered recovery.
            if (player == null || player.m_9236_() != world
                    || player.m_20182_().m_82557_(state.anchor) > 1024.0D
                    || rounds.hasRecovery(player)) {
                continue;
            }
            // Title timing as fade-in 0, stay 12 and fade-out 4 ticks.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                    0, 12, 4));
            // The subtitle is sent before the title so that it is already set when the title
            // packet shows both.
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        }
        // Particles are sent at the anchor, raised by 1.5 on the second coordinate, even if no
        // audience member passed the filter.
        world.m_8767_(
                ParticleTypes.f_123810_, state.anchor.f_82479_,
                state.anchor.f_82480_ + 1.5D, state.anchor.f_82481_,
                12, 0.8D, 0.5D, 0.8D, 0.02D);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        reset(event.getServer());
    }

    public static void reset(MinecraftServer server) {
        STATES.remove(server);
    }

    /**
     * Sends the text as an error and returns 0, the command's failure result; success paths return
     * 1.
     */
    private static int fail(
            CommandSourceStack source, String text) {
        source.m_81352_(message(text));
        return 0;
    }

    /**
     * Adds the "[Crystal Chaos]" prefix used by both normal and error messages.
     */
    private static Component message(String text) {
        return Component.m_237113_("[Crystal Chaos] " + text);
    }
}
