package dev.sollevan.lucky;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Lucky blocks from the registered mods, grouped into weighted families.
 *
 * <p>Families with no registered block contribute nothing; when none resolve,
 * callers fall back to Chaos's own lucky blocks.
 */
public final class LuckyPalette {

    /** The Lucky Block mod's block. */
    public static final ResourceLocation REAL = new ResourceLocation("lucky", "lucky_block");
    public static final ResourceLocation ADDON = new ResourceLocation("lucky", "crystal_lucky_block");
    /** Per-block shares inside a family; every other block gets one share. */
    public static final int REAL_SHARES = 2;
    public static final int ADDON_SHARES = 3;

    /**
     * One mod's lucky-block variants. {@code weight} is the family's share when
     * picking between families.
     */
    public record Family(String id, String modId, int weight, Predicate<ResourceLocation> member) {

        public List<Block> blocks() {
            List<Block> blocks = new ArrayList<>();
            for (Map.Entry<ResourceKey<Block>, Block> entry : ForgeRegistries.BLOCKS.getEntries()) {
                ResourceLocation key = entry.getKey().m_135782_();
                // Entries whose block is Blocks.f_50016_ are left out, the same rule registered()
                // applies.
                if (!member.test(key) || entry.getValue() == Blocks.f_50016_) continue;
                int shares = key.equals(REAL) ? REAL_SHARES
                        : key.equals(ADDON) ? ADDON_SHARES : 1;
                // Repeating a block by its shares lets a uniform pick weight it. With both lucky
                // blocks registered the list is 2 REAL and 3 ADDON, so ADDON comes up 3 times in
                // 5.
                for (int share = 0; share < shares; share++) blocks.add(entry.getValue());
            }
            // Every call scans the whole block registry again, so present(), scatterable() and
            // pick() each pay that cost per family.
            return List.copyOf(blocks);
        }

        public boolean loaded() {
            return ModList.get().isLoaded(modId);
        }
    }

    /** Every family this pack knows how to make a lucky block out of, in stable order. */
    public static final List<Family> FAMILIES = List.of(
            new Family("lucky", "lucky", 5,
                    key -> key.equals(REAL) || key.equals(ADDON)),
            new Family("integrated", "integrated_lucky_blocks", 2,
                    key -> key.equals(new ResourceLocation("integrated_lucky_blocks", "lucky_block"))),
            new Family("ultimate", "lbu2", 2,
                    key -> key.m_135827_().equals("lbu2") && key.m_135815_().endsWith("_lucky_block")),
            new Family("halloween", "halloween_luckyblock", 1,
                    key -> key.equals(new ResourceLocation("halloween_luckyblock", "luckyblock"))),
            new Family("christmas", "lucky_block_christmas_byctoilcha", 1,
                    key -> key.equals(new ResourceLocation("lucky_block_christmas_byctoilcha", "christmasluckyblock")))
    );

    private LuckyPalette() {}

    /** The Lucky Block mod's block is registered. */
    public static boolean realLuckyBlockPresent() {
        return registered(REAL);
    }

    /** The addon block is registered together with the real one. */
    public static boolean addonPresent() {
        // The addon only counts when the real lucky block is registered too.
        return realLuckyBlockPresent() && registered(ADDON);
    }

    private static boolean registered(ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        // Both null and Blocks.f_50016_ count as not registered.
        return block != null && block != Blocks.f_50016_;
    }

    /** Families with at least one registered block, in declaration order. */
    public static List<Family> present() {
        List<Family> present = new ArrayList<>();
        // A family counts as present only when its blocks resolve in the registry, whatever its
        // mod id reports.
        for (Family family : FAMILIES) if (!family.blocks().isEmpty()) present.add(family);
        return List.copyOf(present);
    }

    /** At least one known lucky-block family has a registered block. */
    public static boolean anyModPresent() {
        return !present().isEmpty();
    }

    /**
     * Every block a scatter may be drawn from: all registered lucky-block variants,
     * or Chaos's own lucky blocks when none resolved.
     */
    public static List<Block> scatterable() {
        List<Block> palette = new ArrayList<>();
        for (Family family : present()) palette.addAll(family.blocks());
        // The fallback is used only when no family resolved; the two are never mixed.
        if (!palette.isEmpty()) return List.copyOf(palette);
        ChaosContent.LUCKY.forEach(entry -> palette.add(entry.get()));
        return List.copyOf(palette);
    }

    /**
     * Picks a family by weight, then a block within it by its shares; falls back
     * to Chaos's own lucky blocks when no family is present.
     */
    public static Block pick(Random random) {
        List<Family> families = present();
        if (families.isEmpty()) {
            List<RegistryObject<? extends Block>> fallback = ChaosContent.LUCKY;
            // ChaosContent.LUCKY must be non-empty, since nextInt(0) throws
            // IllegalArgumentException.
            return fallback.get(random.nextInt(fallback.size())).get();
        }
        int total = 0;
        for (Family family : families) total += family.weight();
        // Walk the cumulative weights. With weights 5, 2 and 2 the total is 9: rolls 0–4 pick the
        // first family, 5–6 the second and 7–8 the third.
        int roll = random.nextInt(total);
        for (Family family : families) {
            roll -= family.weight();
            if (roll < 0) {
                List<Block> blocks = family.blocks();
                return blocks.get(random.nextInt(blocks.size()));
            }
        }
        // Since roll is below the sum of positive weights, the walk always ends inside the loop.
        throw new IllegalStateException("weight walk fell through");
    }

    /** Same as {@link #pick(Random)}, seeded from the given source. */
    public static Block pick(RandomSource random) {
        return pick(new Random(random.m_188505_()));
    }
}
