/*
 * Pools are copied once per tier, and weight is summed only over non-empty tiers. Two unit rolls
 * then choose the tier by cumulative weight and the item by scaled index.
 */
package dev.sollevan.loot;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.random.RandomGenerator;

/**
 * Pure rarity selection with caller-supplied randomness. Missing tiers are
 * removed and the remaining weights are combined before selecting a pool.
 */
public final class WeightedTierPicker<T> {
    private final EnumMap<Tier, List<T>> pools = new EnumMap<>(Tier.class);
    private final WeightProfile profile;
    private final int totalWeight;

    public WeightedTierPicker(Map<Tier, ? extends List<T>> pools, WeightProfile profile) {
        Objects.requireNonNull(pools, "pools");
        this.profile = Objects.requireNonNull(profile, "profile");
        int total = 0;
        for (Tier tier : Tier.values()) {
            // An absent tier becomes an empty list, so pick never gets null from pools.
            List<T> entries = pools.containsKey(tier) ? List.copyOf(pools.get(tier)) : List.of();
            this.pools.put(tier, entries);
            if (!entries.isEmpty()) total += profile.weight(tier);
        }
        // Total weight is zero when the only filled tiers weigh zero, for example LUCKY_WEAPON
        // with only its first three tiers filled. A zero-weight tier can never be picked.
        if (total == 0) throw new IllegalArgumentException("At least one rarity pool must contain an item");
        totalWeight = total;
    }

    public Choice<T> pick(RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        return pick(random.nextDouble(), random.nextDouble());
    }

    public Choice<T> pick(double tierRoll, double itemRoll) {
        requireUnit(tierRoll);
        requireUnit(itemRoll);
        // Example: STRUCTURE with every pool filled has total 10000. A tier roll of 0.72 gives
        // target 7200, cumulative weights run 4500, 7000, 8500, so the third tier wins. The min
        // keeps the target below the total.
        int target = Math.min(totalWeight - 1, (int) (tierRoll * totalWeight));
        int cumulative = 0;
        for (Tier tier : Tier.values()) {
            List<T> entries = pools.get(tier);
            if (entries.isEmpty()) continue;
            cumulative += profile.weight(tier);
            if (target < cumulative) {
                // The item roll is scaled to the pool size and clamped to the last index.
                int index = Math.min(entries.size() - 1, (int) (itemRoll * entries.size()));
                return new Choice<>(tier, entries.get(index));
            }
        }
        throw new IllegalStateException("No weighted item selected");
    }

    private static void requireUnit(double value) {
        if (!Double.isFinite(value) || value < 0.0 || value >= 1.0)
            throw new IllegalArgumentException("Random values must be finite and in [0, 1)");
    }

    public record Choice<T>(Tier tier, T value) {
    }
}
