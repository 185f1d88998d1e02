package dev.sollevan.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranks gear families by power into fixed Common -> Chaos tiers.
 * Per-family ceilings cap how high a family may be placed; overrides win last.
 */
public final class PowerTiers {
    // Share of the ranked families each tier takes, strongest first. COMMON takes the remainder.
    private static final Map<Tier, Double> SHARES =
            new EnumMap<>(Map.of(Tier.CHAOS, 0.01, Tier.MYTHIC, 0.03, Tier.LEGENDARY, 0.06,
                    Tier.EPIC, 0.12, Tier.RARE, 0.20, Tier.UNCOMMON, 0.28));
    private static final Tier[] STRONGEST_FIRST = {
            Tier.CHAOS, Tier.MYTHIC, Tier.LEGENDARY, Tier.EPIC, Tier.RARE, Tier.UNCOMMON, Tier.COMMON};

    // Once a tier holds its minimum size, further families need at least this
    // share of the reference power to join it.
    private static final Map<Tier, Double> FLOORS =
            new EnumMap<>(Map.of(Tier.CHAOS, 0.62, Tier.MYTHIC, 0.42, Tier.LEGENDARY, 0.30, Tier.EPIC, 0.20));
    public static final int MINIMUM_PER_TIER = 3;

    private final Map<String, Tier> tiers;
    private final Map<Tier, List<String>> families = new EnumMap<>(Tier.class);
    private final Map<Tier, Double> thresholds = new EnumMap<>(Tier.class);

    public PowerTiers(Map<String, Double> familyPower, Map<String, Tier> ceilings, Map<String, Tier> overrides) {
        if (familyPower.isEmpty())
            throw new IllegalArgumentException("No families to tier");

        var ranked = new ArrayList<>(familyPower.keySet());
        // Strongest first; equal power falls back to name order, so tiering is deterministic.
        ranked.sort(Comparator.comparingDouble((String family) -> familyPower.get(family)).reversed()
                .thenComparing(family -> family));

        var assigned = new LinkedHashMap<String, Tier>();
        // Overridden families are left out of the counts, the reference and the thresholds; their
        // tier is applied at the end.
        ranked.removeIf(overrides::containsKey);
        int total = ranked.size();
        double reference = reference(ranked, familyPower);
        var placed = new boolean[total];
        int unassigned = total;
        for (var tier : STRONGEST_FIRST) {
            // Example with 50 ranked families: Chaos 1, Mythic 2, Legendary 3, Epic 6, Rare 10,
            // Uncommon 14, Common the remaining 14.
            int wanted = tier == Tier.COMMON ? unassigned
                    : Math.min(unassigned, Math.max(1, (int) Math.round(total * SHARES.get(tier))));
            int taken = 0;
            // A family skipped for this tier stays free for weaker ones, so a tier may end up
            // smaller than wanted.
            for (int index = 0; index < total && taken < wanted; index++) {
                if (placed[index])
                    continue;
                var family = ranked.get(index);
                var ceiling = ceilings.get(family);
                // Ordinals grow with strength; a ceiling below this tier rules the family out, but
                // never for Common.
                if (tier != Tier.COMMON && ceiling != null && ceiling.ordinal() < tier.ordinal())
                    continue;
                var floor = FLOORS.get(tier);
                // The first three taken ignore the floor; after that, with reference 100, Chaos
                // needs power of at least 62.
                if (floor != null && taken >= MINIMUM_PER_TIER && familyPower.get(family) < reference * floor)
                    continue;
                assigned.put(family, tier);
                placed[index] = true;
                taken++;
                unassigned--;
            }
        }
        for (int index = 0; index < total; index++)
            if (!placed[index])
                assigned.put(ranked.get(index), Tier.COMMON);
        thresholds(assigned, familyPower);

        overrides.forEach((family, tier) -> {
            if (familyPower.containsKey(family))
                assigned.put(family, tier);
        });

        for (var tier : Tier.values())
            families.put(tier, new ArrayList<>());
        assigned.forEach((family, tier) -> families.get(tier).add(family));
        for (var tier : Tier.values()) {
            Collections.sort(families.get(tier));
            families.put(tier, List.copyOf(families.get(tier)));
        }
        tiers = Collections.unmodifiableMap(assigned);
    }

    /** Median power of the top five ranked families. */
    private static double reference(List<String> ranked, Map<String, Double> familyPower) {
        int sample = Math.min(5, ranked.size());
        var top = new ArrayList<Double>();
        for (int index = 0; index < sample; index++)
            top.add(familyPower.get(ranked.get(index)));
        // The list is sorted descending, so this is the third strongest of five (index 1 of two or
        // three); 0 when every family is overridden.
        return top.isEmpty() ? 0.0 : top.get(top.size() / 2);
    }

    /** Per-tier power cutoffs: the weakest member of each tier, never above a stronger tier's cutoff. */
    private void thresholds(Map<String, Tier> assigned, Map<String, Double> familyPower) {
        assigned.forEach((family, tier) -> thresholds.merge(tier, familyPower.get(family), Math::min));
        double floor = Double.MAX_VALUE;
        for (var tier : STRONGEST_FIRST) {
            // An empty tier inherits the next stronger cutoff, and stays at MAX_VALUE when no
            // stronger tier has members, so no score reaches it.
            double value = Math.min(thresholds.getOrDefault(tier, Double.MAX_VALUE), floor);
            thresholds.put(tier, value);
            floor = value;
        }
    }

    public Tier tier(String family) {
        // Unknown families count as Common.
        return tiers.getOrDefault(family, Tier.COMMON);
    }

    public List<String> families(Tier tier) {
        return families.get(tier);
    }

    public Map<String, Tier> all() {
        return tiers;
    }

    public Map<Tier, Integer> counts() {
        var counts = new EnumMap<Tier, Integer>(Tier.class);
        for (var tier : Tier.values())
            counts.put(tier, families.get(tier).size());
        return counts;
    }

    /** Tier a score reaches on its own, ignoring any family's assignment. */
    public Tier scoreTier(double score) {
        for (var tier : STRONGEST_FIRST)
            if (score >= thresholds.getOrDefault(tier, Double.MAX_VALUE))
                return tier;
        return Tier.COMMON;
    }

    /**
     * A member's tier is the weaker of its family tier and its own score tier, so
     * a weak member of a strong family drops back to the bin its power earns.
     */
    public Tier memberTier(String family, double score) {
        var familyTier = tier(family);
        var own = scoreTier(score);
        // Lower ordinal is the weaker tier.
        return own.ordinal() < familyTier.ordinal() ? own : familyTier;
    }
}
