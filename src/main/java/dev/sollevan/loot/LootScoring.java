/*
 * Turns item attributes into a power score by clamping and weighting each feature, then maps that
 * score to a tier using ascending thresholds. Because every term is finite and non-negative, any
 * result of score is accepted by tier.
 */
package dev.sollevan.loot;

/** Pure power scoring. It contains no Minecraft type. */
public final class LootScoring {
    private LootScoring() {}

    public record Features(double attackDamage, double armor, double toughness,
                           double healthBonus, double durability, double rarity,
                           double nutrition, double effectPower, double tagBonus) {}

    public static double score(Features f) {
        // Durability is log-scaled and capped at 20; for example, 250 gives ln(251) × 2 ≈ 11.05.
        // Effect power and tag bonus are added unweighted.
        return clean(f.attackDamage()) * 7.0
                + clean(f.armor()) * 7.5
                + clean(f.toughness()) * 6.0
                + clean(f.healthBonus()) * 3.0
                + Math.min(20.0, Math.log1p(clean(f.durability())) * 2.0)
                + clean(f.rarity()) * 12.0
                + clean(f.nutrition()) * 1.5
                + clean(f.effectPower())
                + clean(f.tagBonus());
    }

    public static Tier tier(double score) {
        if (!Double.isFinite(score) || score < 0) throw new IllegalArgumentException("Invalid item score");
        // The first bound the score falls below wins, so 100 is RARE and 330 or more is CHAOS.
        if (score < 28) return Tier.COMMON;
        if (score < 60) return Tier.UNCOMMON;
        if (score < 105) return Tier.RARE;
        if (score < 165) return Tier.EPIC;
        if (score < 235) return Tier.LEGENDARY;
        if (score < 330) return Tier.MYTHIC;
        return Tier.CHAOS;
    }

    /**
     * Rejects NaN and infinities, then clamps to 0..10,000, so negative attributes add nothing.
     */
    private static double clean(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite item attribute");
        return Math.max(0D, Math.min(10_000D, value));
    }
}
