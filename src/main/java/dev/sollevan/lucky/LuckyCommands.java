/*
 * Registers the admin-only "chaos lucky" command tree and runs its four actions against a chosen
 * player: reward, weapon, totem and guests. Each branch calls a handler with the services resolved
 * from the suppliers at execution time, so a missing service is seen per run rather than at
 * registration. Every handler first checks eligible, then grants items or spawns mobs, and plays
 * particles and broadcasts a message only when something was actually given. The handler's return
 * value is the number granted or spawned, or 0 when nothing happened.
 */
package dev.sollevan.lucky;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.sollevan.loot.LootService;
import dev.sollevan.loot.Tier;
import dev.sollevan.round.RoundManager;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /chaos lucky}: give a named player a lucky reward on demand, with a
 * particle effect.
 *
 * <p>Every command names its target through an explicit {@code player} argument.
 * Ineligible targets (dead, spectating, or, during an active round, not a
 * participant or waiting to respawn) get nothing.
 *
 * <p>The commands require permission level {@code 2}.
 */
public final class LuckyCommands {

    /**
     * Each name must match a Tier constant once upper-cased, because tier() passes it to valueOf,
     * which throws on an unknown name; the list also drives which tier subcommands exist.
     */
    public static final List<String> TIERS =
            List.of("common", "uncommon", "rare", "epic", "legendary", "mythic", "chaos");
    /**
     * Passed to every mob the guests handler spawns.
     */
    public static final String TAG = "sollevan_lucky";
    /**
     * Bounds the reward count argument and also caps the reward loop itself.
     */
    public static final int MAX_COUNT = 3;
    /**
     * Bounds the guests count argument and the spawn loop; with three guests, each of the three
     * mob types in the switch is used once.
     */
    public static final int MAX_GUESTS = 3;

    private LuckyCommands() {}

    /**
     * The suppliers are read inside each executes lambda, so a null service leads the handler to
     * return 0 instead of failing at registration time.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 Supplier<LootService> loot, Supplier<RoundManager> rounds) {
        var lucky = Commands.m_82127_("lucky")
                .requires(source -> source.m_6761_(2));

        // With no tier given, reward rolls once from the untiered pool; the tier loop adds
        // optional tier and count branches, e.g. "reward <player> epic 2".
        var rewardPlayer = Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(context -> reward(context.getSource(),
                        EntityArgument.m_91474_(context, "player"), loot.get(), rounds.get(), null, 1));
        for (String tier : TIERS) {
            rewardPlayer.then(Commands.m_82127_(tier)
                    .executes(context -> reward(context.getSource(),
                            EntityArgument.m_91474_(context, "player"), loot.get(), rounds.get(), tier, 1))
                    .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_COUNT))
                            .executes(context -> reward(context.getSource(),
                                    EntityArgument.m_91474_(context, "player"), loot.get(), rounds.get(),
                                    tier, IntegerArgumentType.getInteger(context, "count")))));
        }
        lucky.then(Commands.m_82127_("reward").then(rewardPlayer));

        lucky.then(Commands.m_82127_("weapon")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> weapon(context.getSource(),
                                EntityArgument.m_91474_(context, "player"), loot.get(), rounds.get()))));

        lucky.then(Commands.m_82127_("totem")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> totem(context.getSource(),
                                EntityArgument.m_91474_(context, "player"), loot.get(), rounds.get()))));

        // Without a count argument, guests spawns 2 mobs.
        lucky.then(Commands.m_82127_("guests")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> guests(context.getSource(),
                                EntityArgument.m_91474_(context, "player"), rounds.get(), 2))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_GUESTS))
                                .executes(context -> guests(context.getSource(),
                                        EntityArgument.m_91474_(context, "player"), rounds.get(),
                                        IntegerArgumentType.getInteger(context, "count"))))));

        dispatcher.register(Commands.m_82127_("chaos").then(lucky));
    }

    /**
     * The target must be alive and not spectating; during an active round it must
     * also be a participant that is not waiting to respawn.
     */
    static boolean eligible(ServerPlayer target, RoundManager rounds) {
        if (target == null || !target.m_6084_() || target.m_5833_()) return false;
        if (rounds == null || !rounds.hasActiveRound()) return true;
        return rounds.isParticipant(target) && !rounds.isRespawning(target);
    }

    /**
     * A null name stays null, so callers decide whether a tier applies; commands only pass names
     * from TIERS.
     */
    static Tier tier(String name) {
        return name == null ? null : Tier.valueOf(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the number of successful rolls, which can be below count.
     */
    private static int reward(CommandSourceStack source, ServerPlayer target, LootService loot,
                               RoundManager rounds, String tierName, int count) {
        if (loot == null || !eligible(target, rounds)) return 0;
        int given = 0;
        // The loop counts attempts, not successes: with count 3 and one empty roll, given ends at
        // 2 and the message reads "received 2 epic rewards".
        for (int rolled = 0; rolled < Math.min(count, MAX_COUNT); rolled++) {
            ItemStack granted = tierName == null ? loot.roll(false) : loot.rollFromTier(tier(tierName));
            // An empty roll uses up an attempt and gives nothing, not even companions.
            if (granted.m_41619_()) continue;
            for (ItemStack stack : loot.withCompanions(granted, false)) give(target, stack);
            given++;
        }
        // Skipping here means no particles and no message when every roll came back empty.
        if (given == 0) return 0;
        sparkle(target);
        // Copied into a final local because the message lambda can only capture effectively final
        // variables.
        int total = given;
        source.m_288197_(() -> Component.m_237113_("Lucky: " + target.m_36316_().getName() + " received "
                + total + (tierName == null ? " reward" : " " + tierName + " reward") + (total == 1 ? "" : "s")), false);
        return given;
    }

    private static int weapon(CommandSourceStack source, ServerPlayer target, LootService loot,
                               RoundManager rounds) {
        if (loot == null || !eligible(target, rounds)) return 0;
        // Unlike totem, the weapon is handed out together with its companion stacks.
        ItemStack granted = loot.rollLuckyWeapon();
        if (granted.m_41619_()) return 0;
        for (ItemStack stack : loot.withCompanions(granted, false)) give(target, stack);
        sparkle(target);
        source.m_288197_(() -> Component.m_237113_("Lucky: " + target.m_36316_().getName()
                + " found a powerful weapon"), false);
        return 1;
    }

    private static int totem(CommandSourceStack source, ServerPlayer target, LootService loot,
                              RoundManager rounds) {
        if (loot == null || !eligible(target, rounds)) return 0;
        // Picks from loot entries whose reason mentions "totem"; the result is given alone,
        // without companions.
        ItemStack granted = loot.rollMatching(entry -> entry.reason().contains("totem"));
        if (granted.m_41619_()) return 0;
        give(target, granted);
        sparkle(target);
        source.m_288197_(() -> Component.m_237113_("Lucky: " + target.m_36316_().getName()
                + " received a totem"), false);
        return 1;
    }

    /**
     * Spawns up to {@code count} hostile mobs next to the player, stopping once
     * four living mobs are already nearby.
     */
    private static int guests(CommandSourceStack source, ServerPlayer target, RoundManager rounds,
                               int count) {
        if (!eligible(target, rounds)) return 0;
        ServerLevel level = target.m_284548_();
        int spawned = 0;
        for (int index = 0; index < Math.min(count, MAX_GUESTS); index++) {
            // Recounted on every pass so guests spawned earlier in this loop count toward the cap
            // of four; with three mobs already nearby only one more is spawned.
            int nearby = level.m_6443_(Mob.class, target.m_20191_().m_82377_(48, 32, 48),
                    LivingEntity::m_6084_).size();
            if (nearby >= 4) break; // cap on nearby living mobs
            // index % 3 rotates through three mob types; since the loop stops at MAX_GUESTS, no
            // type repeats in one call.
            EntityType<? extends Mob> type = switch (index % 3) {
                case 0 -> EntityType.f_20501_;
                case 1 -> EntityType.f_20524_;
                default -> EntityType.f_20479_;
            };
            // A null result skips this slot without ending the loop.
            Mob guest = type.m_20615_(level);
            if (guest == null) continue;
            // Offsets place guests at different corners around the player: index 0 at (+2, +2),
            // index 1 at (-2, +2), index 2 at (+2, -2) on the first and third coordinates.
            guest.m_7678_(target.m_20185_() + (index == 1 ? -2 : 2), target.m_20186_(), target.m_20189_() + (index == 2 ? -2 : 2), 0, 0);
            guest.m_20049_(TAG);
            // Only guests the level accepts are counted, so the message and return value reflect
            // actual spawns.
            if (level.m_7967_(guest)) spawned++;
        }
        if (spawned == 0) return 0;
        int total = spawned;
        source.m_288197_(() -> Component.m_237113_("Lucky: " + total + " uninvited guest" + (total == 1 ? "" : "s")
                + " for " + target.m_36316_().getName()), false);
        return spawned;
    }

    private static void give(ServerPlayer target, ItemStack stack) {
        // When m_36054_ returns false the stack is passed to m_36176_ instead, so the item is not
        // silently dropped from the grant.
        if (!target.m_150109_().m_36054_(stack)) target.m_36176_(stack, false);
        // Run after every stack, including ones routed through the fallback.
        target.f_36095_.m_38946_();
    }

    /**
     * Called only after a grant succeeded, so failed commands leave no visible effect.
     */
    private static void sparkle(ServerPlayer target) {
        target.m_284548_().m_8767_(ParticleTypes.f_123815_,
                target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 18, 0.4, 0.4, 0.4, 0.07);
    }
}
