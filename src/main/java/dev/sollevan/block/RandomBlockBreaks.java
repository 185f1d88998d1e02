/*
 * Replaces rewards for blocks broken by active round participants and claims loot containers for
 * the current loot phase. Forge events drive it. harvestCheck lets participants harvest inside the
 * round area. broken either claims a block entity or queues a Pending entry in the static PENDING
 * list, and opened claims clicked containers plus the other half of a double chest. The END server
 * tick drains the queue through resolvePending, which pays only if the loot phase is unchanged and
 * BlockLedger.mark accepts the position, so a position already recorded, for example by
 * RandomBlockModifier, is not paid twice.
 */
package dev.sollevan.block;

import dev.sollevan.SolleVanMod;
import dev.sollevan.loot.LootService;
import dev.sollevan.round.RoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Creates a unique replacement for natural normal-block drops only when the first player takes them. */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class RandomBlockBreaks {
    /**
     * Persistent-data key holding the loot phase a container was last claimed for; an equal value
     * means it is already claimed this phase.
     */
    public static final String CLAIM_TAG = "SolleVanRandomBlocksClaim";
    /**
     * Breaks waiting for end-of-tick resolution, shared by every level; drained by resolvePending
     * and emptied on server stop.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private RandomBlockBreaks() {
    }

    /**
     * Snapshot of one break: state lets resolvePending test whether the original block is still
     * there, and phase pins the reward to the phase active at break time.
     */
    private record Pending(ServerLevel level, BlockPos pos, BlockState state, UUID player,
                           String phase, int tick) {
    }

    /** All reward hooks share this gate. */
    public static boolean activeParticipant(ServerPlayer player) {
        // A missing round manager makes the whole gate false before any player check runs.
        RoundManager rounds = SolleVanMod.rounds();
        return rounds != null && rounds.allowRandomBlocks()
            && rounds.isParticipant(player) && player.m_6084_()
            && !player.m_7500_() && !player.m_5833_()
            && !rounds.isRespawning(player);
    }

    public static boolean rewardableBlockEntity(BlockEntity blockEntity, List<ItemStack> nativeDrops) {
        // No block entity means a plain block, which is always rewardable.
        if (blockEntity == null) return true;

        // Only ordinary loot containers are reward sources; shulker boxes are excluded.
        if (!(blockEntity instanceof RandomizableContainerBlockEntity)
            || blockEntity instanceof ShulkerBoxBlockEntity) return false;

        // A container drop that carries its own contents or loot table keeps its vanilla drops.
        for (ItemStack drop : nativeDrops) {
            // Stacks failing m_41782_ are skipped and cannot disqualify the drop.
            if (!drop.m_41782_()) continue;
            if (drop.m_41783_().m_128425_("BlockEntityTag", 10)
                || drop.m_41783_().m_128425_("Items", 9)
                || drop.m_41783_().m_128441_("Inventory")) return false;
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harvestCheck(PlayerEvent.HarvestCheck event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Lowest priority lets this see the other handlers' result; it only turns a refusal into
        // permission, never the reverse.
        if (event.canHarvest() || !activeParticipant(player)) return;

        // Inside the round, participants can harvest any block regardless of tool.
        RoundManager rounds = SolleVanMod.rounds();
        if (!rounds.isRoundLocation(player.m_284548_(), player.m_20183_())) return;
        event.setCanHarvest(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !activeParticipant(player)) return;

        RoundManager rounds = SolleVanMod.rounds();
        BlockPos pos = event.getPos().m_7949_();
        if (!rounds.isRoundLocation(level, pos)) return;

        // Blocks with a block entity are claimed instead of queued.
        var blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            claim(level, pos, blockEntity, false);
            return;
        }

        // Positions already recorded in the ledger give no further reward.
        if (BlockLedger.get(level).isMarked(level, pos)) return;
        // Deferred instead of paid now, so resolvePending can first confirm the block is really
        // gone and that nothing else marked the position.
        PENDING.add(new Pending(level, pos, event.getState(), player.m_20148_(),
            rounds.lootPhaseKey(), level.m_7654_().m_129921_()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void opened(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !activeParticipant(player)) return;

        BlockPos pos = event.getPos();
        if (!SolleVanMod.rounds().isRoundLocation(level, pos)) return;
        var blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return;

        claim(level, pos, blockEntity, false);
        var state = level.m_8055_(pos);
        // A double chest is two block entities, so claiming only the clicked half would leave the
        // other half untouched; the companion is the neighbour reached by offsetting pos with
        // m_51584_(state).
        if (state.m_60734_() instanceof ChestBlock && state.m_61138_(ChestBlock.f_51479_)
            && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            BlockPos companion = pos.m_121945_(ChestBlock.m_51584_(state));
            var companionEntity = level.m_7702_(companion);
            if (companionEntity != null) claim(level, companion, companionEntity, false);
        }
    }

    /** Reusable containers become claimed before players can stock, fill, or lock them. */
    public static void claimPlaced(ServerLevel level, BlockPos pos) {
        var blockEntity = level.m_7702_(pos);
        // Passing true keeps the placed container's contents and loot table.
        if (blockEntity != null) claim(level, pos, blockEntity, true);
    }

    private static void claim(ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                              boolean participantCreated) {
        RoundManager rounds = SolleVanMod.rounds();
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)
            || rounds == null) return;

        String phase = rounds.lootPhaseKey();
        // A blank phase blocks claiming; a matching tag means this phase already claimed it, so
        // reopening does not wipe it again, while a new phase key claims it afresh.
        if (phase.isBlank() || phase.equals(blockEntity.getPersistentData().m_128461_(CLAIM_TAG))) return;

        blockEntity.getPersistentData().m_128359_(CLAIM_TAG, phase);

        // Containers not placed by a participant lose their loot table and current contents.
        if (!participantCreated) {
            container.m_59626_(null, 0L);
            container.m_6211_();
        }
        // Runs for both placed and found containers, after the claim tag is written.
        container.m_6596_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The END check makes resolution happen once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        resolvePending();
    }

    public static void resolvePending() {
        if (PENDING.isEmpty()) return;

        RoundManager rounds = SolleVanMod.rounds();
        LootService loot = SolleVanMod.loot();
        // Copying and clearing before the enable checks means that when the feature is off or
        // services are missing, queued breaks are discarded rather than kept for later.
        List<Pending> due = List.copyOf(PENDING);
        PENDING.clear();
        if (rounds == null || loot == null || !rounds.allowRandomBlocks()) return;

        for (Pending pending : due) {
            ServerLevel level = pending.level();
            if (!pending.phase().equals(rounds.lootPhaseKey())) continue;
            // Skips when the m_7131_ lookup at x and z shifted right by 4 (x=37 gives 2) returns
            // null, when the position still holds the original block, or when mark refuses because
            // the position is already recorded.
            if (level.m_7726_().m_7131_(pending.pos().m_123341_() >> 4, pending.pos().m_123343_() >> 4) == null
                || level.m_8055_(pending.pos()).m_60713_(pending.state().m_60734_())
                || !BlockLedger.get(level).mark(level, pending.pos())) continue;

            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(pending.state().m_60734_());
            if (blockId == null) continue;

            // Rolled against the phase stored at break time, which the check above proved equal to
            // the current key.
            var stacks = loot.withCompanions(loot.rollBlock(pending.phase(), blockId), false);
            for (ItemStack stack : stacks) {
                // Each rolled stack is dropped at the broken position.
                Block.m_49840_(level, pending.pos(), stack);
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Entries hold levels of the stopping server, so they must not survive into a later run.
        PENDING.clear();
    }
}
