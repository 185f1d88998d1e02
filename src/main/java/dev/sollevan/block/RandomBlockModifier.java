/*
 * Global loot modifier that swaps vanilla block loot for a rolled reward when an active round
 * participant breaks a block in the round area. It shares BlockLedger with RandomBlockBreaks, and
 * whichever marks a position first is the only one that pays, so later breaks of that spot yield
 * nothing. Drops from non-block tables, from outside the round area, or with the feature disabled
 * pass through unchanged.
 */
package dev.sollevan.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.sollevan.SolleVanMod;
import dev.sollevan.loot.LootService;
import dev.sollevan.round.RoundManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class RandomBlockModifier extends LootModifier {
    /**
     * The codec carries only the base conditions; the modifier has no other configured fields.
     */
    public static final Codec<RandomBlockModifier> CODEC = RecordCodecBuilder.create(instance ->
        codecStart(instance).apply(instance, RandomBlockModifier::new));

    public RandomBlockModifier(final LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
                                                 LootContext context) {
        RoundManager rounds = SolleVanMod.rounds();
        LootService loot = SolleVanMod.loot();
        if (rounds == null || loot == null || !rounds.allowRandomBlocks()) return generatedLoot;
        // Path prefix filter: a table such as blocks/stone passes, while chest or entity tables
        // return unchanged.
        if (!context.getQueriedLootTableId().m_135815_().startsWith("blocks/")) return generatedLoot;

        BlockState state = context.m_78953_(LootContextParams.f_81461_);
        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        if (state == null || origin == null) return generatedLoot;
        // The origin is turned into a block position so it matches the keys used by the
        // round-location check and the ledger.
        BlockPos pos = BlockPos.m_274446_(origin);
        if (!rounds.isRoundLocation(context.m_78952_(), pos)) return generatedLoot;
        BlockLedger ledger = BlockLedger.get(context.m_78952_());

        // A player-caused break passes through the same gate and container rules as
        // RandomBlockBreaks.
        if (context.m_78953_(LootContextParams.f_81455_) instanceof ServerPlayer player) {
            if (!RandomBlockBreaks.activeParticipant(player)) return generatedLoot;
            // Block entities that are not plain loot containers keep their vanilla drops.
            if (!RandomBlockBreaks.rewardableBlockEntity(
                context.m_78953_(LootContextParams.f_81462_), generatedLoot)) {
                return generatedLoot;
            }

            // Only the first break of a position is rewarded; later breaks drop nothing.
            if (!ledger.mark(context.m_78952_(), pos)) return new ObjectArrayList<>();

            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            // An unregistered block has already been marked here, yet keeps its vanilla drops.
            if (blockId == null) return generatedLoot;

            ObjectArrayList<ItemStack> replacement = new ObjectArrayList<>();
            // The generated loot is discarded entirely; only the rolled stacks and their
            // companions drop.
            replacement.addAll(loot.withCompanions(loot.rollBlock(rounds.lootPhaseKey(), blockId), false));
            return replacement;
        }

        // A context carrying f_81464_ without a player still marks the position, so a later
        // participant break pays nothing, and its drops are emptied.
        if (context.m_78936_(LootContextParams.f_81464_)) {
            ledger.mark(context.m_78952_(), pos);
            return new ObjectArrayList<>();
        }

        // Other non-player destruction keeps its vanilla drops.
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
