/*
 * Picks one entry from nested pools in four weighted stages: a tier by its profile weight among
 * tiers that hold any entry, a category by its fixed enum weight among that tier's non-empty
 * categories, a group weighted by the square root of its size, then a uniform entry inside the
 * group. The constructor copies the source into immutable, name-sorted groups and fixes the total
 * tier weight once. pick turns four caller-supplied rolls in [0, 1) into a choice. categoryShares,
 * tierShares and probability compute the same odds in closed form, so they must change together
 * with pick.
 */
package dev.sollevan.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Random Blocks selector: weighted tier, then weighted category, then weighted group, then a uniform entry. */
public final class CategoryTierPicker<T> {
    /**
     * Declaration order matters, because EnumMap iterates in it and pick lays cumulative weights
     * out from BUILDING to FOOD; with every category present the weights sum to 100.
     */
    public enum Category {
        BUILDING(30, "Blocks & building"), MATERIAL(25, "Materials & curiosities"),
        EQUIPMENT(20, "Weapons, armor & tools"), UTILITY(15, "Magic, potions & utility"),
        FOOD(10, "Food");
        private final int weight; private final String title;
        Category(int weight, String title) { this.weight = weight; this.title = title; }
        public int weight() { return weight; }
        public String title() { return title; }
    }
    public record Choice<T>(Tier tier, Category category, String group, T value) {}

    /**
     * Group names are kept so a Choice can report where its value came from, and so probability
     * can find a group by name.
     */
    private record Group<T>(String name, List<T> entries) {
        /**
         * Square-root weighting damps large groups: 16 entries weigh 4 against 1 for a
         * single-entry group, not 16 to 1.
         */
        double weight() { return Math.sqrt(entries.size()); }
    }

    private final WeightProfile profile;
    private final EnumMap<Tier, EnumMap<Category, List<Group<T>>>> pools = new EnumMap<>(Tier.class);
    private final int totalTierWeight;

    public CategoryTierPicker(Map<Tier, ? extends Map<Category, ? extends Map<String, ? extends List<T>>>> source, WeightProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(source, "source");
        int total = 0;
        for (Tier tier : Tier.values()) {
            EnumMap<Category, List<Group<T>>> categories = new EnumMap<>(Category.class);
            Map<Category, ? extends Map<String, ? extends List<T>>> byCategory = source.get(tier);
            if (byCategory != null) for (Category category : Category.values()) {
                Map<String, ? extends List<T>> groups = byCategory.get(category);
                if (groups == null) continue;
                List<Group<T>> kept = new ArrayList<>();
                // TreeMap sorts groups by name, so the cumulative order in weightedGroup does not
                // depend on the source map's iteration order.
                for (Map.Entry<String, ? extends List<T>> group : new TreeMap<>(groups).entrySet()) {
                    // Dropping null or empty lists guarantees that every stored group has at least
                    // one entry, which pick's index arithmetic relies on.
                    if (group.getValue() == null || group.getValue().isEmpty()) continue;
                    kept.add(new Group<>(group.getKey(), List.copyOf(group.getValue())));
                }
                // A category with no surviving group is left out, so an empty EnumMap marks a tier
                // that pick and the share methods skip.
                if (!kept.isEmpty()) categories.put(category, List.copyOf(kept));
            }
            pools.put(tier, categories);
            // Only tiers holding entries add weight, so empty tiers never absorb part of the tier
            // roll.
            if (!categories.isEmpty()) total += profile.weight(tier);
        }
        if (total == 0) throw new IllegalArgumentException("At least one Random Blocks bucket must contain an item");
        totalTierWeight = total;
    }

    public Choice<T> pick(double tierRoll, double categoryRoll, double groupRoll, double itemRoll) {
        for (double value : new double[] { tierRoll, categoryRoll, groupRoll, itemRoll }) requireUnit(value);
        // Scales the roll to an integer slot in [0, total), and the min guards against rounding up
        // to total. With tier weights 60 and 40, a roll of 0.7 gives 70, which passes the first
        // cumulative 60 and lands in the second tier.
        int targetTier = Math.min(totalTierWeight - 1, (int) (tierRoll * totalTierWeight));
        int cumulativeTier = 0;
        for (Tier tier : Tier.values()) {
            EnumMap<Category, List<Group<T>>> categories = pools.get(tier);
            if (categories.isEmpty()) continue;
            cumulativeTier += profile.weight(tier);
            // A tier whose profile weight is 0 leaves the cumulative sum unchanged, so the target
            // is never below it and that tier is never chosen.
            if (targetTier >= cumulativeTier) continue;
            // Only categories present in this tier are counted, so missing ones hand their share
            // to the rest. With only UTILITY and FOOD present the total is 25: UTILITY takes slots
            // 0 to 14 and FOOD takes 15 to 24.
            int categoryTotal = categories.keySet().stream().mapToInt(Category::weight).sum();
            int targetCategory = Math.min(categoryTotal - 1, (int) (categoryRoll * categoryTotal));
            int cumulativeCategory = 0;
            for (Map.Entry<Category, List<Group<T>>> category : categories.entrySet()) {
                cumulativeCategory += category.getKey().weight();
                if (targetCategory >= cumulativeCategory) continue;
                Group<T> group = weightedGroup(category.getValue(), groupRoll);
                // The entry is uniform within the group, and the min keeps index below size for
                // rolls just under 1.
                int index = Math.min(group.entries().size() - 1, (int) (itemRoll * group.entries().size()));
                return new Choice<>(tier, category.getKey(), group.name(), group.entries().get(index));
            }
        }
        // Not reached while profile.weight returns the same values it returned at construction,
        // since targetTier is then below the sum this loop accumulates.
        throw new IllegalStateException("No Random Blocks entry selected");
    }

    private static <T> Group<T> weightedGroup(List<Group<T>> groups, double roll) {
        double total = 0.0;
        for (Group<T> group : groups) total += group.weight();
        double target = roll * total, cumulative = 0.0;
        for (Group<T> group : groups) {
            cumulative += group.weight();
            // Strict less-than maps the cumulative interval [start, end) to each group.
            if (target < cumulative) return group;
        }
        // Covers floating-point rounding that leaves target equal to the final cumulative sum.
        return groups.get(groups.size() - 1);
    }

    public Map<Category, Double> categoryShares() {
        Map<Category, Double> shares = new EnumMap<>(Category.class);
        for (Category category : Category.values()) shares.put(category, 0.0);
        for (Tier tier : Tier.values()) {
            EnumMap<Category, List<Group<T>>> categories = pools.get(tier);
            if (categories.isEmpty()) continue;
            // Mirrors pick's first two stages, then sums each category's share across all tiers.
            double tierShare = (double) profile.weight(tier) / totalTierWeight;
            int categoryTotal = categories.keySet().stream().mapToInt(Category::weight).sum();
            for (Category category : categories.keySet())
                shares.merge(category, tierShare * category.weight() / categoryTotal, Double::sum);
        }
        return Collections.unmodifiableMap(shares);
    }

    public Map<Tier, Double> tierShares() {
        Map<Tier, Double> shares = new EnumMap<>(Tier.class);
        for (Tier tier : Tier.values())
            shares.put(tier, pools.get(tier).isEmpty() ? 0.0 : (double) profile.weight(tier) / totalTierWeight);
        return Collections.unmodifiableMap(shares);
    }

    /** Final selection probability for one entry under the grouped algorithm used by pick. */
    public double probability(Tier tier, Category category, String groupName, T value) {
        EnumMap<Category, List<Group<T>>> categories = pools.get(tier);
        List<Group<T>> groups = categories.get(category);
        // A category absent from this tier has no groups and so zero probability.
        if (groups == null) return 0.0;
        double tierShare = (double) profile.weight(tier) / totalTierWeight;
        int categoryTotal = categories.keySet().stream().mapToInt(Category::weight).sum();
        double groupTotal = groups.stream().mapToDouble(Group::weight).sum();
        for (Group<T> group : groups) {
            if (!group.name().equals(groupName)) continue;
            // Counting matches handles duplicates: a value listed twice in a group of four gets
            // 2/4 within that group.
            long matches = group.entries().stream().filter(entry -> Objects.equals(entry, value)).count();
            // Multiplies the four stage odds. For a tier at 60 of 100, BUILDING alone against
            // weight 100, a 4-entry group (weight 2) with group total 3, and one match: 0.6 × 0.3
            // × 2/3 × 1/4 = 0.03.
            return tierShare * category.weight() / categoryTotal
                * group.weight() / groupTotal * matches / group.entries().size();
        }
        return 0.0;
    }

    public Map<Tier, Map<Category, Integer>> entryCounts() {
        Map<Tier, Map<Category, Integer>> counts = new EnumMap<>(Tier.class);
        for (Tier tier : Tier.values()) {
            Map<Category, Integer> values = new LinkedHashMap<>();
            // LinkedHashMap preserves the EnumMap's category order in the returned counts.
            pools.get(tier).forEach((category, groups) -> values.put(category,
                groups.stream().mapToInt(group -> group.entries().size()).sum()));
            counts.put(tier, Collections.unmodifiableMap(values));
        }
        return Collections.unmodifiableMap(counts);
    }

    private static void requireUnit(double value) {
        // Rejecting NaN, infinities, negatives and 1.0 keeps every scaled index below its total.
        if (!Double.isFinite(value) || value < 0.0 || value >= 1.0)
            throw new IllegalArgumentException("Random values must be finite and in [0, 1)");
    }
}
