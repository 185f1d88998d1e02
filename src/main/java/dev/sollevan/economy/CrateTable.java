/*
 * Defines three fixed crates and turns a caller-supplied roll into a reward. build constructs the
 * crates once at class initialisation in IRON, GOLD, CRYSTAL order, which is the order all
 * returns. open walks cumulative entry weights, or hands off to headline once the caller's count
 * of misses reaches the pity threshold; the caller keeps that count and supplies the roll. worth
 * and expectedValue price rewards in Crystals, consulting PerkCatalog for perk charges.
 */
package dev.sollevan.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mystery crates: their contents, weighted openings with a pity guarantee, and expected value.
 */
public final class CrateTable {

    public enum Grade {
        CRYSTAL,
        GOLD,
        IRON
    }

    public enum RewardKind {
        COINS,
        PERK_CHARGE,
        COSMETIC,
        KIT_UNLOCK,
        LOOT_TOKEN
    }

    /**
     * headline marks the prizes the pity rule can force; value is the Crystal worth used unless a
     * perk price overrides it.
     */
    public record Reward(RewardKind kind, String id, String name, int value, boolean headline) {}

    /**
     * One crate. Once {@code pity - 1} openings in a row have passed without a headline prize, the next opening is
     * forced to give one.
     */
    public record Crate(Grade grade, String name, int price, int pity, List<Entry> entries) {
        /**
         * Requires a price of at least 100, a pity of at least 2 and at least one headline entry,
         * so headline always has a choice. These checks run for every crate in build, so a bad
         * definition fails during static initialisation and surfaces as an
         * ExceptionInInitializerError on first use.
         */
        public Crate {
            if (price < 100) {
                throw new IllegalArgumentException("A crate must cost something");
            }
            if (pity < 2) {
                throw new IllegalArgumentException("Pity must be reachable");
            }
            // List.copyOf makes the entries immutable and rejects null elements.
            entries = List.copyOf(entries);
            if (entries.stream().noneMatch(entry -> entry.reward().headline())) {
                throw new IllegalArgumentException("A crate with no headline prize is a trap");
            }
        }

        public int totalWeight() {
            return entries.stream().mapToInt(Entry::weight).sum();
        }
    }

    public record Entry(Reward reward, int weight) {
        public Entry {
            // Positive weights keep totalWeight above zero, so every crate has an entry a roll can
            // reach.
            if (weight < 1) {
                throw new IllegalArgumentException("Weightless crate entry");
            }
        }
    }

    private static final Map<Grade, Crate> CRATES = build();

    private CrateTable() {
    }

    public static List<Crate> all() {
        return List.copyOf(CRATES.values());
    }

    public static Crate crate(Grade grade) {
        return CRATES.get(grade);
    }

    /**
     * Opens a crate. {@code roll} is in [0, 1). {@code sinceHeadline} is how many <em>previous</em> openings passed
     * without a headline prize; once it reaches {@code pity - 1} the opening is forced to a headline prize.
     */
    public static Reward open(Crate crate, int sinceHeadline, double roll) {
        // With Iron's pity of 12, an opening with sinceHeadline 11 skips the weighted roll and
        // goes straight to a headline prize.
        if (sinceHeadline >= crate.pity() - 1) {
            return headline(crate, roll);
        }
        // The roll is clamped to [0, 0.9999999] so a roll of 1.0 or more still lands inside the
        // total; with Iron's total of 100 a roll of 0.5 gives target 50.
        int target = (int) (Math.min(0.9999999, Math.max(0.0, roll)) * crate.totalWeight());
        int seen = 0;
        for (Entry entry : crate.entries()) {
            seen += entry.weight();
            // Continuing the example, cumulative weights 40 then 58 put target 50 in the second
            // entry, the 500 Crystals reward.
            if (target < seen) {
                return entry.reward();
            }
        }
        return crate.entries().get(crate.entries().size() - 1).reward();
    }

    /** Picks one of the crate's headline rewards by the roll. */
    public static Reward headline(Crate crate, double roll) {
        List<Reward> headlines = crate.entries().stream().map(Entry::reward)
                .filter(Reward::headline).toList();
        // Headlines keep entry order, so in the Gold crate a roll below 0.5 picks the Duelist kit
        // and 0.5 or more the Fleet Footed charge.
        int index = (int) (Math.min(0.9999999, Math.max(0.0, roll)) * headlines.size());
        return headlines.get(Math.min(headlines.size() - 1, index));
    }

    /** Expected Crystal value of one opening, ignoring pity. */
    public static double expectedValue(Crate crate) {
        double total = 0.0;
        for (Entry entry : crate.entries()) {
            // Each reward is weighted by its share of the total: Iron's 200 Crystals entry adds 40
            // / 100 × 200 = 80.
            total += (double) entry.weight() / crate.totalWeight() * worth(entry.reward());
        }
        return total;
    }

    /** Crystal value of a reward; a perk charge is valued at its catalogue price when the perk is known. */
    public static int worth(Reward reward) {
        return switch (reward.kind()) {
            case COINS -> reward.value();
            // A perk id unknown to PerkCatalog falls back to the reward's own value, as every
            // other kind does.
            case PERK_CHARGE -> PerkCatalog.exists(reward.id())
                    ? PerkCatalog.get(reward.id()).price() : reward.value();
            default -> reward.value();
        };
    }

    private static Map<Grade, Crate> build() {
        Map<Grade, Crate> crates = new LinkedHashMap<>();

        crates.put(Grade.IRON, new Crate(Grade.IRON, "Iron Crate", 350, 12, List.of(
                new Entry(new Reward(RewardKind.COINS, "coins_small", "200 Crystals", 200, false), 40),
                new Entry(new Reward(RewardKind.COINS, "coins_mid", "500 Crystals", 500, false), 18),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "appraiser", "Appraiser charge", 300, false), 22),
                new Entry(new Reward(RewardKind.COSMETIC, "trail_ember", "Ember Trail", 350, false), 12),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "bounty_hunter", "Bounty Hunter charge", 400, true), 8)
        )));

        crates.put(Grade.GOLD, new Crate(Grade.GOLD, "Gold Crate", 850, 10, List.of(
                new Entry(new Reward(RewardKind.COINS, "coins_mid", "600 Crystals", 600, false), 30),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "treasure_sense", "Treasure Sense charge", 450, false), 22),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "iron_hide", "Iron Hide charge", 600, false), 18),
                new Entry(new Reward(RewardKind.COSMETIC, "cloak_aurora", "Aurora Cloak", 900, false), 14),
                new Entry(new Reward(RewardKind.KIT_UNLOCK, "kit_duelist", "Duelist kit", 1500, true), 10),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "fleet_footed", "Fleet Footed charge", 700, true), 6)
        )));

        crates.put(Grade.CRYSTAL, new Crate(Grade.CRYSTAL, "Crystal Crate", 1400, 8, List.of(
                new Entry(new Reward(RewardKind.COINS, "coins_big", "1500 Crystals", 1500, false), 26),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "second_wind", "Second Wind charge", 850, false), 20),
                new Entry(new Reward(RewardKind.LOOT_TOKEN, "loot_token", "Loot Level token", 800, false), 18),
                new Entry(new Reward(RewardKind.COSMETIC, "wings_prism", "Prism Wings", 2000, false), 14),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "loot_level_up", "Prospector charge", 800, true), 12),
                new Entry(new Reward(RewardKind.PERK_CHARGE, "loot_flight", "Wings of the Hoarder charge", 900, true), 10)
        )));

        // The read-only view keeps callers of crate and all from swapping crates out.
        return Collections.unmodifiableMap(crates);
    }
}
