/*
 * Relative weights per rarity tier for each selection kind, read by Tier ordinal, so each profile
 * lists one value per tier in declaration order.
 */
package dev.sollevan.loot;

/** Named relative weights for one loot-tier selection. */
public enum WeightProfile {
    STRUCTURE(4_500, 2_500, 1_500, 800, 400, 200, 100),
    RANDOM_BLOCK(6_500, 2_000, 900, 400, 150, 45, 5),
    LUCKY_WEAPON(0, 0, 0, 4_500, 3_000, 2_000, 500);

    private final int[] weights;

    WeightProfile(int... weights) {
        this.weights = weights;
    }

    public int weight(Tier tier) {
        return weights[tier.ordinal()];
    }
}
