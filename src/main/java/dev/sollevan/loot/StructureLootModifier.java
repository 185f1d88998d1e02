/*
 * While a configured phase is active, this Forge global loot modifier replaces the contents of
 * structure container loot with rolls drawn from a LootService. Static hooks set through configure
 * decide five things: whether the phase is active, which service to use, which positions are
 * allowed, the roll multiplier and whether containers are emptied. reset puts inert defaults back,
 * so the modifier passes loot through unchanged until configure runs. doApply checks the context,
 * the table and the position, then sizes the roll count to the container's free slots and adds
 * awards until the next one would overflow. ownsContainerGeneration makes the same phase, table
 * and location decision for a lookup that has no loot context.
 */
package dev.sollevan.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

/** Replaces loot-table contents during round-managed structure generation. */
public final class StructureLootModifier extends LootModifier {
    public static final int DEFAULT_ROLLS = 6;
    /**
     * The codec reads the base conditions plus a "rolls" field and validates it both when decoding
     * and when encoding, so a value outside 1..27 becomes a DataResult error instead of reaching
     * the constructor's exception.
     */
    public static final Codec<StructureLootModifier> CODEC = RecordCodecBuilder.create(instance -> codecStart(instance)
            .and(Codec.INT.flatXmap(StructureLootModifier::validateRolls,
                            StructureLootModifier::validateRolls)
                            .fieldOf("rolls").forGetter(modifier -> modifier.rolls))
            .apply(instance, StructureLootModifier::new));

    /**
     * These static hooks are shared by every instance. The defaults mean inactive, no service, no
     * allowed location, multiplier 1 and no emptying.
     */
    private static BooleanSupplier active = () -> false;
    private static Supplier<LootService> service = () -> null;
    private static BiPredicate<ServerLevel, BlockPos> locationAllowed = (level, pos) -> false;
    private static IntSupplier multiplier = () -> 1;
    private static BooleanSupplier emptyGenerated = () -> false;

    private final int rolls;

    public StructureLootModifier(LootItemCondition[] conditions, int rolls) {
        super(conditions);
        // Same 1..27 range as validateRolls, so direct construction enforces what the codec
        // enforces.
        if (rolls < 1 || rolls > 27) throw new IllegalArgumentException("Chest rolls must be 1..27");
        this.rolls = rolls;
    }

    private static DataResult<Integer> validateRolls(int rolls) {
        return rolls >= 1 && rolls <= 27 ? DataResult.success(rolls)
                : DataResult.error(() -> "rolls must be 1..27");
    }

    public static void configure(BooleanSupplier activePhase,
            Supplier<LootService> lootService) {
        // The shorter overloads chain down to the five-argument form, filling in permissive
        // defaults: every location allowed, multiplier 1, containers not emptied.
        configure(activePhase, lootService, (level, pos) -> true);
    }

    public static void configure(BooleanSupplier activePhase,
            Supplier<LootService> lootService, BiPredicate<ServerLevel, BlockPos> allowedLocation) {
        configure(activePhase, lootService, allowedLocation, () -> 1);
    }

    public static void configure(BooleanSupplier activePhase,
            Supplier<LootService> lootService, BiPredicate<ServerLevel, BlockPos> allowedLocation,
            IntSupplier rollMultiplier) {
        configure(activePhase, lootService, allowedLocation, rollMultiplier, () -> false);
    }

    public static void configure(BooleanSupplier activePhase,
            Supplier<LootService> lootService, BiPredicate<ServerLevel, BlockPos> allowedLocation,
            IntSupplier rollMultiplier, BooleanSupplier emptyGeneratedContainers) {
        // Each hook must be non-null. A null argument throws NullPointerException naming it, after
        // any earlier hooks in this call have already been replaced.
        active = Objects.requireNonNull(activePhase, "activePhase");
        service = Objects.requireNonNull(lootService, "lootService");
        locationAllowed = Objects.requireNonNull(allowedLocation, "allowedLocation");
        multiplier = Objects.requireNonNull(rollMultiplier, "rollMultiplier");
        emptyGenerated = Objects.requireNonNull(emptyGeneratedContainers, "emptyGeneratedContainers");
    }

    /**
     * Restores the inert defaults, so later lookups are left untouched until configure is called
     * again.
     */
    public static void reset() {
        active = () -> false;
        service = () -> null;
        locationAllowed = (level, pos) -> false;
        multiplier = () -> 1;
        emptyGenerated = () -> false;
    }

    /** Ownership decision for one container loot-table lookup. */
    public static boolean ownsContainerGeneration(ServerLevel level, BlockPos pos,
            ResourceLocation table) {
        // Any null argument or an inactive phase returns false before the service supplier is
        // consulted.
        if (level == null || pos == null || table == null || !active.getAsBoolean()) return false;
        LootService loot = service.get();
        return loot != null && loot.isStructureLootTable(table) && locationAllowed.test(level, pos);
    }

    public static boolean isStructureTable(ResourceLocation id) {
        return isStructureTable(id, Set.of());
    }

    /** Whether a loot table belongs to a generated container rather than blocks, entities or fishing. */
    public static boolean isStructureTable(ResourceLocation id, Set<String> extraContainerTables) {
        // Block, entity and fishing prefixes are rejected first, so an extra id under those paths
        // still fails. Otherwise a path under chests/ qualifies, or a full namespace:path string
        // found in extraContainerTables.
        return id != null
                && !id.m_135815_().startsWith("blocks/")
                && !id.m_135815_().startsWith("entities/")
                && !id.m_135815_().startsWith("gameplay/fishing")
                && (id.m_135815_().startsWith("chests/")
                        || extraContainerTables.contains(id.toString()));
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
            LootContext context) {
        ResourceLocation id = context.getQueriedLootTableId();
        // Only contexts carrying the parameter later read as the position, and none of the three
        // other listed parameters, are handled; every other context gets the generated loot back
        // unchanged.
        if (!active.getAsBoolean() || !context.m_78936_(LootContextParams.f_81460_)
                || context.m_78936_(LootContextParams.f_81463_)
                || context.m_78936_(LootContextParams.f_81461_)
                || context.m_78936_(LootContextParams.f_81457_)) return generatedLoot;
        LootService loot = service.get();
        if (loot == null || !loot.isStructureLootTable(id)) return generatedLoot;

        // The context position becomes a BlockPos, used for both the location hook and the
        // container lookup.
        BlockPos position = BlockPos.m_274446_(context.m_165124_(LootContextParams.f_81460_));
        if (!locationAllowed.test(context.m_78952_(), position)) return generatedLoot;
        // 27 is the slot budget when no container block entity is found; available stays -1 in
        // that case.
        int slots = 27;
        int available = -1;
        // The block entity is read only when the chunk lookup returns non-null. Its size is then
        // replaced by ContainerFiller's free-slot count whenever that count is non-negative.
        if (context.m_78952_().m_7726_().m_7131_(
                position.m_123341_() >> 4, position.m_123343_() >> 4) != null
                && context.m_78952_().m_7702_(position) instanceof Container container) {
            slots = container.m_6643_();
            available = ContainerFiller.availableSlots(context.m_78952_().m_7702_(position));
            if (available >= 0) slots = available;
        }
        // Emptying mode clears the loot even when no slot is free, and returns before the
        // container is marked.
        if (emptyGenerated.getAsBoolean()) {
            generatedLoot.clear();
            return generatedLoot;
        }
        // With no free slot, the original loot is kept rather than cleared.
        if (slots < 1) return generatedLoot;
        generatedLoot.clear();
        ContainerLootRules rules = new ContainerLootRules();
        // The roll count is derived from the configured rolls, the current multiplier and the slot
        // budget.
        int rollCount = LootRollCount.structure(rolls, multiplier.getAsInt(), slots);
        for (int index = 0; index < rollCount; index++) {
            ItemStack winner = loot.rollForContainer(rules);
            LootService.markSource(winner, id.toString());
            List<ItemStack> award = loot.withCompanions(winner);
            // A winner is added together with its companions or not at all, and the first overflow
            // ends the loop. Example: with 27 slots and 25 stacks, a winner with two companions
            // makes 28, so the loop stops and no further rolls are tried.
            if (generatedLoot.size() + award.size() > slots) break;
            generatedLoot.addAll(award);
        }
        // The container is marked only when ContainerFiller produced a free-slot count for it.
        if (available >= 0) CombatLootContainers.mark(
                context.m_78952_().m_7702_(position));
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
