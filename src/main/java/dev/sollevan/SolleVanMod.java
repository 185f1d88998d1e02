/*
 * Wires the mod into Forge. At construction it registers content, network channels, two
 * loot-modifier codecs and worldgen, then subscribes this instance to the game event bus. A round
 * manager, a loot service and a leaderboard service are created when a server starts and dropped
 * when it stops. Every handler reads them through static fields and does nothing while they are
 * null. Game events go to the round manager, which decides whether to cancel damage, drops, travel
 * and interactions, while placement, falling-block, fluid and piston events feed a per-level block
 * ledger.
 */
package dev.sollevan;

import com.mojang.serialization.Codec;

import dev.sollevan.block.BlockLedger;
import dev.sollevan.block.FallingBlockLanding;
import dev.sollevan.block.RandomBlockBreaks;
import dev.sollevan.block.RandomBlockModifier;
import dev.sollevan.loot.LootService;
import dev.sollevan.loot.StructureLootModifier;
import dev.sollevan.lucky.ChaosContent;
import dev.sollevan.lucky.LuckyCommands;
import dev.sollevan.network.PartyActivitiesChannel;
import dev.sollevan.network.RoundClientSignals;
import dev.sollevan.network.RoundDashboardChannel;
import dev.sollevan.round.LoadoutLedger;
import dev.sollevan.round.RoundManager;
import dev.sollevan.stats.LeaderboardService;
import dev.sollevan.world.StructureWorldgen;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod(SolleVanMod.ID)
public final class SolleVanMod
{
    public static final String ID = "sollevan";
    /**
     * Holds the serializers for the structure_loot and random_blocks modifiers; both entries are
     * queued before the register is attached to the mod bus in the constructor.
     */
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, ID);
    /**
     * These services belong to one server. They are assigned in started and cleared in stopping,
     * so they are null before the first start and after a stop, and every reader checks for that.
     */
    private static RoundManager rounds;
    private static LootService loot;
    private static LeaderboardService leaderboard;

    /**
     * Accessors for code outside this class; like the fields, each returns null when no server is
     * running.
     */
    public static RoundManager rounds()
    {
        return rounds;
    }

    public static LootService loot()
    {
        return loot;
    }

    public static LeaderboardService leaderboard()
    {
        return leaderboard;
    }

    public SolleVanMod()
    {
        ChaosContent.register(FMLJavaModLoadingContext.get().getModEventBus());
        RoundClientSignals.register();
        RoundDashboardChannel.register();
        PartyActivitiesChannel.register();
        MODIFIERS.register("structure_loot", () -> StructureLootModifier.CODEC);
        MODIFIERS.register("random_blocks", () -> RandomBlockModifier.CODEC);
        // Queued entries only reach the registry once the register is attached to the mod event
        // bus, so the two codec entries come first.
        MODIFIERS.register(FMLJavaModLoadingContext.get().getModEventBus());
        StructureWorldgen.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Registering the instance rather than the class is what delivers game events to the
        // non-static handlers below.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void started(ServerStartedEvent event)
    {
        // A fresh set of services is built on every server start, so nothing from an earlier
        // server in the same process is reused.
        rounds = new RoundManager(event.getServer());
        loot = new LootService(event.getServer());
        leaderboard = new LeaderboardService(event.getServer());
        // Points the structure loot modifier at the newly created services.
        configureStructureLoot();
    }

    /**
     * Passes suppliers rather than values, so each lambda reads the static fields at call time and
     * follows later restarts. Without a round manager it falls back to no structure loot, no round
     * locations, a roll multiplier of 1 and no emptying of generated containers.
     */
    public static void configureStructureLoot()
    {
        StructureLootModifier.configure(
                () -> rounds != null && rounds.allowStructureLoot(),
                () -> loot,
                (level, place) -> rounds != null && rounds.isRoundLocation(level, place),
                () -> rounds == null ? 1 : rounds.lootRollMultiplier(),
                () -> rounds != null && rounds.emptiesGeneratedContainers());
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event)
    {
        // Handlers receive suppliers because commands may be registered while the service fields
        // are still null and are looked up again when a command runs.
        RoundManager.registerCommands(event.getDispatcher(), () -> rounds);
        LuckyCommands.register(event.getDispatcher(), () -> loot, () -> rounds);
        // Each register call below adds a child under a chaos literal; Brigadier merges same-named
        // literal nodes, so together they form /chaos lootreport, collection, leaderboard, stats
        // and loadout. Each command returns 0 while its service is missing and 1 after sending
        // feedback.
        event.getDispatcher().register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("lootreport").requires(source -> source.m_6761_(2)).executes(context ->
                {
                    if (loot == null)
                    {
                        return 0;
                    }
                    context.getSource().m_288197_(() -> loot.lootReport(), false);
                    return 1;
                })));
        event.getDispatcher().register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("collection").executes(context ->
                {
                    if (loot == null)
                    {
                        return 0;
                    }
                    var player = context.getSource().m_81375_();
                    context.getSource().m_288197_(() -> loot.collection(player), false);
                    return 1;
                })));
        // A bare leaderboard shows the wins metric, and the loop adds one child per metric. Each
        // lambda keeps its own metric because the enhanced-for variable is new on every iteration.
        var board = Commands.m_82127_("leaderboard").executes(context ->
        {
            if (leaderboard == null)
            {
                return 0;
            }
            context.getSource().m_288197_(() -> leaderboard.leaderboard("wins"), false);
            return 1;
        });
        for (var metric : new String[]{"wins", "kills", "rounds"})
        {
            board.then(Commands.m_82127_(metric).executes(context ->
            {
                if (leaderboard == null)
                {
                    return 0;
                }
                context.getSource().m_288197_(() -> leaderboard.leaderboard(metric), false);
                return 1;
            }));
        }
        // Attaches the finished leaderboard node, with its three metric children, under the chaos
        // root.
        event.getDispatcher().register(Commands.m_82127_("chaos").then(board));
        event.getDispatcher().register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("stats").executes(context ->
                {
                    if (leaderboard == null)
                    {
                        return 0;
                    }
                    var player = context.getSource().m_81375_();
                    context.getSource().m_288197_(() -> leaderboard.stats(player), false);
                    return 1;
                })));
        event.getDispatcher().register(Commands.m_82127_("chaos")
                .then(Commands.m_82127_("loadout")
                        .executes(context ->
                        {
                            var player = context.getSource().m_81375_();
                            return loadoutReport(context.getSource(), player.m_20148_(),
                                    player.m_36316_().getName());
                        })
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context ->
                                {
                                    // With a player argument the report is about the chosen player
                                    // instead of the caller.
                                    var chosen = EntityArgument.m_91474_(context, "player");
                                    return loadoutReport(context.getSource(), chosen.m_20148_(),
                                            chosen.m_36316_().getName());
                                }))));
    }

    /**
     * Builds a report from the ledger's last five loadouts for this player. With three recent
     * entries, 2 wins and 7 kept rounds, the header reads "name - last 3 rounds (2 won of 7
     * kept)". One indented summary line follows per loadout, then up to three usual weapons if any
     * exist. It returns 1 even when there is no history.
     */
    private static int loadoutReport(CommandSourceStack source, UUID player, String name)
    {
        var history = LoadoutLedger.get(source.m_81377_()).history();
        var recent = history.recent(player, 5);
        if (recent.isEmpty())
        {
            source.m_288197_(() -> Component.m_237113_(name + " has not finished a battle yet."), false);
            return 1;
        }
        var report = Component.m_237113_(name + " - last " + recent.size()
                + (recent.size() == 1 ? " round" : " rounds")
                + " (" + history.wins(player) + " won of " + history.rounds(player) + " kept)");
        for (var loadout : recent)
        {
            report.m_7220_(Component.m_237113_("\n  " + loadout.summary()));
        }
        var favourites = history.favouriteWeapons(player, 3);
        if (!favourites.isEmpty())
        {
            report.m_7220_(Component.m_237113_("\n  usual weapons: " + String.join(", ", favourites)));
        }
        source.m_288197_(() -> report, false);
        return 1;
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event)
    {
        // Work happens only in the END phase, so rounds advance once per server tick, and only
        // after the services exist.
        if (event.phase != TickEvent.Phase.END || rounds == null)
        {
            return;
        }
        rounds.tick();
        // Periodically catch items that arrived without a pickup event, such as command-
        // given gear.
        if (event.getServer().m_129921_() % 20 == 0 && loot != null)
        {
            // Every 20 ticks each slot of every online player's inventory is passed to discover,
            // whether or not the slot holds anything.
            for (var player : event.getServer().m_6846_().m_11314_())
            {
                for (var slot = 0; slot < player.m_150109_().m_6643_(); slot++)
                {
                    loot.discover(player, player.m_150109_().m_8020_(slot), "inventory");
                }
            }
        }
    }

    /**
     * At HIGHEST the cancellation lands before other listeners. The first check blocks damage from
     * an attacker the round manager forbids from dealing it. The second protects a player target.
     * The hurt handler repeats the same pair at the next stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void attack(LivingAttackEvent event)
    {
        if (rounds != null && rounds.blockOutgoingDamage(event.getSource().m_7639_()))
        {
            event.setCanceled(true);
        }
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.blockDamage(player, event.getSource().m_7639_()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void death(LivingDeathEvent event)
    {
        // Only player deaths are forwarded; the killer passed on may be null when the source has
        // no attacker.
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            // Runs after the other handlers, so a cancelled death never reaches the round.
            rounds.onDeath(player, event.getSource().m_7639_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void hurt(LivingHurtEvent event)
    {
        if (rounds != null && rounds.blockOutgoingDamage(event.getSource().m_7639_()))
        {
            event.setCanceled(true);
        }
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.blockDamage(player, event.getSource().m_7639_()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            rounds.onLogin(player);
        }
    }

    /**
     * At LOWEST this sees the amount after other listeners have changed it. Because cancelled
     * events are not delivered by default, damage already cancelled by hurt is never rescaled
     * here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void battleDamage(LivingHurtEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            event.setAmount(rounds.battleDamageAmount(player, event.getSource().m_7639_(), event.getAmount()));
        }
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            rounds.onLogout(player);
        }
    }

    /**
     * At LOWEST the round manager acts after other respawn listeners have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void respawn(PlayerEvent.PlayerRespawnEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            rounds.onRespawn(player);
        }
    }

    @SubscribeEvent
    public void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            rounds.onDimensionChanged(player);
        }
    }

    /**
     * Cancels travel before it happens, whereas dimensionChanged only learns of travel that went
     * through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void dimensionTravel(EntityTravelToDimensionEvent event)
    {
        if (rounds != null && rounds.shouldBlockDimensionTravel(event.getEntity(), event.getDimension()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Cancelling at HIGHEST means battleDrops, at LOWEST, is skipped for the same death, so a
     * player's drops are either suppressed or completed, never both.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void outsideRoundDrops(LivingDropsEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.suppressDeathDrops(player))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void battleDrops(LivingDropsEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player)
        {
            rounds.completeBattleDrops(player, event.getDrops());
        }
    }

    /**
     * Experience from a player's death follows the same suppression rule as the item drops.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void deathExperience(LivingExperienceDropEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.suppressDeathDrops(player))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Item use and the two entity-interaction handlers judge the player's own position, while the
     * block handlers further down use the target block's position.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedItemUse(PlayerInteractEvent.RightClickItem event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.shouldBlockInteraction(player, player.m_20183_()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedEntityUse(PlayerInteractEvent.EntityInteract event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.shouldBlockInteraction(player, player.m_20183_()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedSpecificEntityUse(PlayerInteractEvent.EntityInteractSpecific event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.shouldBlockInteraction(player, player.m_20183_()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Here the entity is the attacking player, so only the outgoing-damage rule is checked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedEntityAttack(AttackEntityEvent event)
    {
        if (rounds != null && rounds.blockOutgoingDamage(event.getEntity()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedToss(ItemTossEvent event)
    {
        // A toss taken by the respawn rule is not offered to the protected-toss rule as well.
        if (rounds != null && rounds.captureRespawnToss(event))
        {
            return;
        }
        if (rounds != null)
        {
            rounds.captureProtectedToss(event);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedBreak(BlockEvent.BreakEvent event)
    {
        if (rounds != null && event.getPlayer() instanceof ServerPlayer player
                && rounds.shouldBlockInteraction(player, event.getPos()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * A cancellation here at HIGHEST keeps the LOWEST place handler from recording a placement
     * that never happens.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedPlace(BlockEvent.EntityPlaceEvent event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.shouldBlockInteraction(player, event.getPos()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void protectedInteract(PlayerInteractEvent.RightClickBlock event)
    {
        if (rounds != null && event.getEntity() instanceof ServerPlayer player
                && rounds.shouldBlockInteraction(player, event.getPos()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void pickup(PlayerEvent.ItemPickupEvent event)
    {
        if (loot != null && event.getEntity() instanceof ServerPlayer player)
        {
            // Items are also checked on pickup, tagged "pickup" rather than "inventory".
            loot.discover(player, event.getStack(), "pickup");
        }
    }

    /** Records where a falling block ended up: a block that landed as itself while random
     *  blocks are allowed is unmarked, anything else is marked. */
    @SubscribeEvent
    public void fallingBlock(EntityLeaveLevelEvent event)
    {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FallingBlockEntity block)
        {
            // Falling blocks that FallingBlockLanding rejects leave the ledger untouched.
            if (!FallingBlockLanding.recordable(level, block))
            {
                return;
            }
            var ledger = BlockLedger.get(level);
            // Sand resting as sand at its landing position, while random blocks are allowed, is
            // unmarked. If a different block sits there, or random blocks are off, the position is
            // marked.
            if (rounds != null && rounds.allowRandomBlocks()
                    && level.m_8055_(block.m_20183_()).m_60713_(block.m_31980_().m_60734_()))
            {
                ledger.unmark(level, block.m_20183_());
            }
            else
            {
                ledger.mark(level, block.m_20183_());
            }
        }
    }

    @SubscribeEvent
    public void stopping(ServerStoppingEvent event)
    {
        if (rounds != null)
        {
            // The old manager is stopped while it is still reachable, before the fields are
            // cleared.
            rounds.stop();
        }
        // Drop references to the old server's managers.
        rounds = null;
        loot = null;
        leaderboard = null;
        StructureLootModifier.reset();
    }

    /**
     * Blocks placed by a round participant while random blocks are allowed are unmarked and
     * claimed for random breaks, unless either of the two player flags is set. Any other
     * placement, including one by a non-player entity, is marked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void place(BlockEvent.EntityPlaceEvent event)
    {
        if (!(event.getLevel() instanceof ServerLevel level))
        {
            return;
        }
        var ledger = BlockLedger.get(level);
        var chain = rounds != null && rounds.allowRandomBlocks()
                && event.getEntity() instanceof ServerPlayer player
                && rounds.isParticipant(player)
                && !player.m_7500_() && !player.m_5833_();
        var places = new ArrayList<BlockPos>();
        // A multi-block placement records every replaced position, so each part of it is tracked,
        // not just the clicked one.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi)
        {
            for (var snapshot : multi.getReplacedBlockSnapshots())
            {
                places.add(snapshot.getPos());
            }
        }
        else
        {
            places.add(event.getPos());
        }
        for (var place : places)
        {
            if (chain)
            {
                ledger.unmark(level, place);
                RandomBlockBreaks.claimPlaced(level, place);
            }
            else
            {
                ledger.mark(level, place);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void generated(BlockEvent.FluidPlaceBlockEvent event)
    {
        // Blocks produced by fluids are always marked, whatever the round state.
        if (event.getLevel() instanceof ServerLevel level)
        {
            BlockLedger.get(level).mark(level, event.getPos());
        }
    }

    /** Marks every block a piston is about to move, at both its old and its new position. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void piston(PistonEvent.Pre event)
    {
        if (!(event.getLevel() instanceof ServerLevel level))
        {
            return;
        }
        var structure = event.getStructureHelper();
        // Nothing is marked when no helper is supplied or its check returns false.
        if (structure == null || !structure.m_60422_())
        {
            return;
        }
        // A block at P is marked at P and at P moved one step along the piston's direction when
        // extending, or the opposite direction when retracting.
        var direction = event.getPistonMoveType().isExtend
                ? event.getDirection() : event.getDirection().m_122424_();
        var ledger = BlockLedger.get(level);
        for (var moved : structure.m_60436_())
        {
            ledger.mark(level, moved);
            ledger.mark(level, moved.m_121945_(direction));
        }
    }
}
