/*
 * Builds the host command tree: /chaos admin holds the round actions plus a "crystals" copy of the
 * currency commands, and /coins registers that same currency subtree at the root. Every round
 * action runs through round(), which fetches the RoundManager at run time, asks AdminRules.refuse,
 * shows the AdminRules.describe text, runs the action, logs it and broadcasts any returned text.
 * Crystal changes go through move, set and rain, which repeat canAdmin and then work on
 * CoinLedger.get(server). Replies are built by line(); refusals go through refuse(), so commands
 * return 1 on success and 0 when refused.
 */
package dev.sollevan.admin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import dev.sollevan.economy.CoinLedger;
import dev.sollevan.round.RoundManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

/**
 * Host controls for the round and the Crystal economy.
 *
 * Every round action must be allowed by {@link AdminRules} first; changes to
 * the Crystal economy check the host gate again themselves.
 */
public final class AdminCommands {
    private AdminCommands() {
    }

    /** Largest single Crystal rain. */
    public static final int MAX_RAIN = 1000;

    /**
     * rounds is a Supplier, so the manager is looked up each time a command runs rather than once
     * at registration; round() refuses a null result. The canAdmin requirement on the admin node
     * covers every child, including the "crystals" subtree.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, Supplier<RoundManager> rounds) {
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.m_82127_("admin")
                .requires(AdminCommands::canAdmin)
                .executes(context -> help(context.getSource()))
                .then(Commands.m_82127_("help").executes(context -> help(context.getSource())))
                .then(Commands.m_82127_("battle").executes(context -> round(context.getSource(), rounds,
                        AdminRules.Action.RUSH_TO_BATTLE, manager -> {
                            manager.adminRushToBattle();
                            return "The host started the final battle early.";
                        })))
                .then(Commands.m_82127_("skip").executes(context -> round(context.getSource(), rounds,
                        AdminRules.Action.SKIP_PHASE, manager -> {
                            // The phase name is read before adminSkipPhase, so the announcement
                            // names the phase that ended rather than the one that follows.
                            String phase = manager.phaseName();
                            manager.adminSkipPhase();
                            return "The host ended the " + phase + " phase early.";
                        })))
                .then(Commands.m_82127_("end").executes(context -> round(context.getSource(), rounds,
                        AdminRules.Action.END_ROUND, manager -> {
                            manager.adminEndRound("Round ended by the host. Everyone's original gear is back.");
                            // Returning null makes round() skip the broadcast; the player-facing
                            // message goes to adminEndRound instead.
                            return null;
                        })))
                .then(Commands.m_82127_("sweep").executes(context -> round(context.getSource(), rounds,
                        AdminRules.Action.SWEEP_BANS, manager -> {
                            // An empty list gives the "nobody" line; otherwise each entry is
                            // joined with "; " into one broadcast.
                            List<String> taken = manager.adminSweepBans();
                            return taken.isEmpty()
                                    ? "Gear sweep: nobody was carrying anything banned."
                                    : "Gear sweep: " + String.join("; ", taken);
                        })))
                .then(currencyCommands("crystals"));
        dispatcher.register(Commands.m_82127_("chaos").then(admin));
        /* The short form: /coins check, /coins top. */
        dispatcher.register(currencyCommands("coins"));
    }

    /**
     * One economy, two names. Asking about the Crystals you already hold is
     * open to everyone; changing anybody's total is host-only.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> currencyCommands(String name) {
        // The root node has no requirement, so the bare name, check and top work for everyone,
        // while give, add, take, remove, set, reset and rain each carry canAdmin. set accepts 0 to
        // 1,000,000,000, reset reuses set with 0, and rain accepts 1 to MAX_RAIN.
        return Commands.m_82127_(name)
                .executes(context -> ownBalance(context.getSource()))
                .then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> check(context.getSource(),
                                        EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("top").executes(context -> top(context.getSource())))
                .then(adjustment("give", 1))
                .then(adjustment("add", 1))
                .then(adjustment("take", -1))
                .then(adjustment("remove", -1))
                .then(Commands.m_82127_("set")
                        .requires(AdminCommands::canAdmin)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1_000_000_000))
                                        .executes(context -> set(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"),
                                                IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("reset")
                        .requires(AdminCommands::canAdmin)
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> set(context.getSource(),
                                        EntityArgument.m_91474_(context, "player"), 0))))
                .then(Commands.m_82127_("rain")
                        .requires(AdminCommands::canAdmin)
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, MAX_RAIN))
                                .executes(context -> rain(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "amount")))));
    }

    /**
     * The parsed amount (1 to MAX_GRANT) is multiplied by direction, so "take <player> 50" reaches
     * move as -50 and "give <player> 50" as +50.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> adjustment(String name, int direction) {
        return Commands.m_82127_(name)
                .requires(AdminCommands::canAdmin)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, AdminRules.MAX_GRANT))
                                .executes(context -> move(context.getSource(),
                                        EntityArgument.m_91474_(context, "player"),
                                        direction * IntegerArgumentType.getInteger(context, "amount")))));
    }

    /** The cheap gate Brigadier runs before it lets the branch into the tree. */
    private static boolean canAdmin(CommandSourceStack source) {
        // Passes when the source meets permission level 2, or when the source is a ServerPlayer
        // and both server checks on that player's profile hold. It serves as the Brigadier
        // requirement and is called again inside move, set and rain.
        return source.m_6761_(2)
                || (source.m_81373_() instanceof ServerPlayer player
                && source.m_81377_().m_129792_()
                && source.m_81377_().m_7779_(player.m_36316_()));
    }

    /**
     * A player source gets their own balance through check. Any other source gets a usage hint and
     * still returns 1.
     */
    private static int ownBalance(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return check(source, player);
        }
        source.m_288197_(() -> line("Use /coins check <player> or /coins top. Currency: Crystals."), false);
        return 1;
    }

    /**
     * Returns the text to broadcast to every player, or null for no broadcast.
     */
    @FunctionalInterface
    private interface RoundAction {
        String run(RoundManager manager);
    }

    /**
     * The steps run in a fixed order: fetch the manager, ask AdminRules whether the action may
     * run, show the description, run the action, then log and broadcast. Any RuntimeException from
     * the action becomes a red refusal and a result of 0 instead of escaping to Brigadier.
     */
    private static int round(CommandSourceStack source, Supplier<RoundManager> rounds, AdminRules.Action action,
                             RoundAction act) {
        RoundManager manager = rounds.get();
        if (manager == null) {
            return refuse(source, "The round system is not ready yet.");
        }
        String refusal = AdminRules.refuse(action, manager.phaseName(), manager.playersInRound());
        if (refusal != null) {
            return refuse(source, refusal);
        }
        // The phase is captured before the action runs, so the description and the log both name
        // the phase the command started in, even if the action changes it.
        String phase = manager.phaseName();
        source.m_288197_(() -> line(AdminRules.describe(action, phase)), true);
        try {
            String announcement = act.run(manager);
            // The info log is written only when the action returns normally; a failure is logged
            // as an error in the catch branch instead.
            log(source, action.name() + " in phase " + phase);
            if (announcement != null) {
                // The announcement goes out through the server's player list, unlike the
                // description, which is sent only to the issuing source.
                source.m_81377_().m_6846_().m_240416_(line(announcement), false);
            }
            return 1;
        } catch (RuntimeException error) {
            /* Report a failed action to the host instead of letting it escape. */
            LogUtils.getLogger().error("Admin action {} failed", action, error);
            return refuse(source, "That did not work: " + error.getMessage());
        }
    }

    private static int check(CommandSourceStack source, ServerPlayer player) {
        // The balance is looked up by the player's UUID in the ledger that belongs to this server.
        long balance = CoinLedger.get(source.m_81377_()).balance(player.m_20148_());
        source.m_288197_(() -> line(player.m_36316_().getName() + " has " + balance + " Crystals."), false);
        return 1;
    }

    private static int top(CommandSourceStack source) {
        // At most ten entries are requested. A name is resolved from the online player first, then
        // from the profile cache, and finally from the first eight characters of the UUID text.
        // For example, 123e4567-e89b-… shows as 123e4567.
        List<Map.Entry<UUID, Long>> richest = CoinLedger.get(source.m_81377_()).richest(10);
        if (richest.isEmpty()) {
            return refuse(source, "Nobody has earned any Crystals yet.");
        }
        StringBuilder text = new StringBuilder("Crystal leaderboard:");
        int place = 1;
        for (Map.Entry<UUID, Long> entry : richest) {
            ServerPlayer player = source.m_81377_().m_6846_().m_11259_(entry.getKey());
            // The cache can be null, so the fallback is handled both when the cache is absent and
            // when it has no entry for the UUID.
            GameProfileCache cache = source.m_81377_().m_129927_();
            String name = player != null
                    ? player.m_36316_().getName()
                    : cache == null
                    ? entry.getKey().toString().substring(0, 8)
                    : cache.m_11002_(entry.getKey()).map(GameProfile::getName)
                    .orElse(entry.getKey().toString().substring(0, 8));
            // place++ appends the current value before incrementing it, so the list is numbered
            // from 1.
            text.append("\n  ").append(place++).append(". ").append(name)
                    .append(" — ").append(entry.getValue());
        }
        source.m_288197_(() -> line(text.toString()), false);
        return 1;
    }

    /**
     * Repeats the host check, then limits the request with clampGrant; the zero case throws and
     * becomes a refusal. Positive amounts are earned. Negative amounts are capped at the current
     * balance before spending.
     */
    private static int move(CommandSourceStack source, ServerPlayer player, int requested) {
        if (!canAdmin(source)) {
            return refuse(source, "Only the host can change Crystals.");
        }
        int amount;
        try {
            amount = AdminRules.clampGrant(requested);
        } catch (IllegalArgumentException error) {
            return refuse(source, error.getMessage());
        }
        CoinLedger ledger = CoinLedger.get(source.m_81377_());
        long before = ledger.balance(player.m_20148_());
        /* earn() returns the new total; after a spend the balance is read back,
           so one subtraction gives the real change on both paths. */
        long after;
        if (amount > 0) {
            after = ledger.earn(player.m_20148_(), amount, "host grant");
        } else {
            // The negation is done on a long, and the take is capped at the balance. For example,
            // a request of -500 against a balance of 120 takes 120, and a balance of 0 gives take
            // 0, which is refused.
            int take = (int) Math.min(-(long) amount, before);
            if (take <= 0) {
                return refuse(source, player.m_36316_().getName() + " has no Crystals to take.");
            }
            ledger.spend(player.m_20148_(), take, "host adjustment");
            // The balance is read back instead of computed, so the reported change is whatever
            // spend actually left in the ledger.
            after = ledger.balance(player.m_20148_());
        }
        // For example, before 120 and after 0 gives moved -120, and the host sees "120 → 0
        // Crystals (-120)".
        long moved = after - before;
        source.m_288197_(() -> line(player.m_36316_().getName() + ": " + before + " → " + after
                + " Crystals (" + (moved >= 0 ? "+" : "") + moved + ")"), true);
        // For a take, the sign is removed, so the player reads "took 120" rather than a negative
        // number.
        player.m_213846_(line(moved >= 0
                ? "The host gave you " + moved + " Crystals."
                : "The host took " + -moved + " Crystals."));
        log(source, "moved " + moved + " Crystals for " + player.m_36316_().getName());
        return 1;
    }

    /**
     * The target is already limited to 0 to 1,000,000,000 by the argument, and reset passes 0. The
     * host feedback and the log always happen, but the player is told only when the value
     * setBalance returns differs from the old balance.
     */
    private static int set(CommandSourceStack source, ServerPlayer player, int target) {
        if (!canAdmin(source)) {
            return refuse(source, "Only the host can change Crystals.");
        }
        CoinLedger ledger = CoinLedger.get(source.m_81377_());
        long before = ledger.balance(player.m_20148_());
        long after = ledger.setBalance(player.m_20148_(), target, "host balance set");
        source.m_288197_(() -> line(player.m_36316_().getName() + ": " + before + " → " + after + " Crystals."), true);
        if (before != after) {
            player.m_213846_(line("The host set your balance to " + after + " Crystals."));
        }
        log(source, "set " + player.m_36316_().getName() + " Crystals from " + before + " to " + after);
        return 1;
    }

    /**
     * Rechecks the host gate and the 1 to MAX_RAIN range here as well as on the argument. It gives
     * every online player the amount and returns the online count, including players who gained
     * nothing; the result is 0 when nobody is online.
     */
    private static int rain(CommandSourceStack source, int amount) {
        if (!canAdmin(source)) {
            return refuse(source, "Only the host can give Crystal rain.");
        }
        if (amount < 1 || amount > MAX_RAIN) {
            return refuse(source, "Crystal rain must be between 1 and " + MAX_RAIN + ".");
        }
        CoinLedger ledger = CoinLedger.get(source.m_81377_());
        // The online list is copied, so the loop walks a fixed snapshot of the players online when
        // the rain started.
        List<ServerPlayer> players = List.copyOf(source.m_81377_().m_6846_().m_11314_());
        for (ServerPlayer player : players) {
            /* Measure the real gain rather than trusting the requested amount. */
            long before = ledger.balance(player.m_20148_());
            long gained = ledger.earn(player.m_20148_(), amount, "host crystal rain") - before;
            // A player whose measured gain is zero gets no title, particles or chat message.
            if (gained == 0) {
                continue;
            }
            // The timings are fade-in 5, stay 35 and fade-out 10 ticks. The subtitle is sent
            // before the title text, so it is in place when the title appears.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 35, 10));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_("A gift from the host")
                    .m_130940_(ChatFormatting.WHITE)));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("+" + gained + " Crystals!")
                    .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)));
            // Twelve particles spawn one block above the player's feet, with a spread of 0.5, 0.7
            // and 0.5 and a speed of 0.02.
            player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 12, 0.5, 0.7, 0.5, 0.02);
            player.m_213846_(line("The host shared " + gained + " Crystals with everyone online."));
        }
        // The message says "up to" because each player's real gain was measured and may be lower.
        source.m_288197_(() -> line("Crystal rain: up to " + amount + " each for " + players.size()
                + " online players."), true);
        log(source, "gave Crystal rain of " + amount + " to " + players.size() + " online players");
        return players.size();
    }

    /**
     * This runs for bare /chaos admin and for /chaos admin help. The limits shown are built from
     * MAX_GRANT and MAX_RAIN, so the help text stays in step with the argument ranges.
     */
    private static int help(CommandSourceStack source) {
        source.m_288197_(() -> line("Host controls:\n"
                + "  /chaos admin battle — start the final battle now\n"
                + "  /chaos admin skip — end the current phase now\n"
                + "  /chaos admin end — end the round and give everyone their gear back\n"
                + "  /chaos admin sweep — take banned gear off everyone in the battle\n"
                + "  /chaos admin crystals give|take <player> <amount>\n"
                + "  /chaos admin crystals set <player> <amount>\n"
                + "  /chaos admin crystals check <player> · top\n"
                + "  /coins · /coins top · /coins check <player> — everyone can view\n"
                + "  /coins give|add|take|remove <player> <amount> — host, 1 to "
                + AdminRules.MAX_GRANT + "\n"
                + "  /coins set <player> <amount> · /coins reset <player> — host, exact balance\n"
                + "  /coins rain <amount> — host, 1 to " + MAX_RAIN + " Crystals each"), false);
        return 1;
    }

    /**
     * Returns 0, so Brigadier counts the command as failed. The message shows the same prefix as
     * line(), but the whole text is red.
     */
    private static int refuse(CommandSourceStack source, String because) {
        source.m_81352_(Component.m_237113_("[Crystal Chaos] " + because).m_130940_(ChatFormatting.RED));
        return 0;
    }

    private static void log(CommandSourceStack source, String what) {
        // The value taken from the source is put before the action text, so each log line names
        // who ran the command.
        LogUtils.getLogger().info("Crystal Chaos admin: {} {}", source.m_81368_(), what);
    }

    /**
     * Builds a light purple "[Crystal Chaos] " prefix followed by the message in white, used for
     * every non-error reply.
     */
    private static Component line(String text) {
        return Component.m_237113_("[Crystal Chaos] ")
                .m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.WHITE));
    }
}
