package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.List;

/**
 * What breaking a lucky block can do, and how lucky the block makes it.
 *
 * <p>Every outcome carries a luck rating and is drawn with weights that the block's own
 * luck tilts: a lucky block shifts weight onto the good outcomes, an unlucky one onto the
 * bad ones.</p>
 *
 * <p>This is pure data plus one weighted draw. Acting on the outcome is the runtime's job.</p>
 */
public final class LuckyDropTable {

    /** What kind of thing the outcome does - the runtime switches on this. */
    public enum Kind {
        /** One item of the outcome's tier. */
        ITEM,
        /** Several items of the outcome's tier. */
        ITEM_SHOWER,
        /** The best roll there is. */
        JACKPOT,
        /** Hostile mobs arrive. */
        AMBUSH,
        /** Companions drop in. */
        COMPANION,
        /** A potion effect lands on the breaker. */
        EFFECT,
        /** The block is trapped. */
        BOOM,
        /** Harmless nonsense. */
        PRANK,
        /** The block opens and nothing is in it. */
        DUD
    }

    /**
     * One possible result.
     *
     * @param id which this is
     * @param kind what the runtime does with it
     * @param luck -2..2, how good (positive) or bad (negative) the outcome is for the breaker
     * @param weight base likelihood before luck tilts it
     * @param tier rarity tier for item outcomes, null otherwise
     * @param amount stack size / shower size / explosion size - 0 where not used
     * @param message what the block says while doing it, or null
     */
    public record Outcome(String id, Kind kind, int luck, int weight, String tier,
            int amount, String message) {
        /**
         * Validation runs for every Outcome, including the ones build() creates when the class
         * loads.
         */
        public Outcome {
            if (luck < -2 || luck > 2) {
                throw new IllegalArgumentException("Luck runs -2..2");
            }
            if (weight < 1) {
                throw new IllegalArgumentException("Weightless outcome " + id);
            }
            if (amount < 0 || amount > 64) {
                throw new IllegalArgumentException("Silly amount for " + id);
            }
            // BOOM outcomes have amount capped at 4, below the general 64 limit.
            if (kind == Kind.BOOM && amount > 4) {
                throw new IllegalArgumentException("That explosion would flatten the round");
            }
        }

        /** Good news for the breaker. */
        public boolean good() {
            return luck > 0;
        }

        /** Bad news for the breaker. */
        public boolean bad() {
            return luck < 0;
        }
    }

    /**
     * How strongly luck tilts the table. Each weight is floored, so every outcome stays
     * possible at any luck.
     */
    public static final double LUCK_TILT = 0.75;

    /**
     * Built once when the class loads. draw and all share this immutable list.
     */
    private static final List<Outcome> OUTCOMES = build();

    private LuckyDropTable() {}

    /** Every outcome, once. */
    public static List<Outcome> all() {
        return OUTCOMES;
    }

    /**
     * Draw an outcome for a block of the given luck (clamped to -100..100), from a roll
     * in [0,1).
     *
     * <p>Takes the roll as an argument rather than calling Math.random() so results are
     * reproducible.</p>
     */
    public static Outcome draw(int luck, double roll) {
        // Luck is clamped to -100..100 and scaled to -1..1.
        double l = Math.max(-100, Math.min(100, luck)) / 100.0;
        double[] weights = new double[OUTCOMES.size()];
        double total = 0;
        for (int i = 0; i < OUTCOMES.size(); i++) {
            Outcome o = OUTCOMES.get(i);
            // At luck 100, an outcome rated 2 gets tilt 1.75 and one rated -2 gets 0.25. At luck 0
            // every tilt is 1, so the base weights apply.
            double tilt = 1.0 + l * LUCK_TILT * o.luck() / 2.0;
            weights[i] = o.weight() * Math.max(0.05, tilt); // floor keeps every outcome possible
            total += weights[i];
        }
        // The roll is capped just under 1, so r stays below total and the loop below normally
        // returns.
        double r = Math.min(0.9999999, Math.max(0.0, roll)) * total;
        double acc = 0;
        for (int i = 0; i < weights.length; i++) {
            acc += weights[i];
            // Strict < gives each outcome the half-open slice [acc - weight, acc) of the roll
            // range.
            if (r < acc) {
                return OUTCOMES.get(i);
            }
        }
        // Reached only if floating-point summing leaves r at or past the final acc.
        return OUTCOMES.get(OUTCOMES.size() - 1);
    }

    /** Share of rolls at this luck that come up good, sampled over an even grid of rolls. */
    public static double goodShare(int luck) {
        double good = 0;
        double total = 0;
        // 10,000 evenly spaced rolls, 0.0000 to 0.9999, so the result is deterministic for a given
        // luck.
        for (int i = 0; i < 10_000; i++) {
            Outcome o = draw(luck, i / 10_000.0);
            total++;
            if (o.good()) {
                good++;
            }
        }
        return good / total;
    }

    /** Display name for a block's luck. */
    public static String label(int luck) {
        // Bands: 80 and up, 30..79, -29..29, -79..-30, and -80 or below. Any int is accepted.
        if (luck >= 80) {
            return "Blessed Lucky Block";
        }
        if (luck >= 30) {
            return "Lucky Block";
        }
        if (luck > -30) {
            return "Chaos Lucky Block";
        }
        if (luck > -80) {
            return "Cursed Lucky Block";
        }
        return "DOOMED LUCKY BLOCK";
    }

    private static List<Outcome> build() {
        // List order matters: draw walks it in order. The base weights total 150, so at luck 0 the
        // jackpot owns rolls [0, 0.02).
        List<Outcome> t = new ArrayList<>();
        // Blessed specials
        t.add(new Outcome("jackpot", Kind.JACKPOT, 2, 3, "LEGENDARY", 3, "The block splits open."));
        t.add(new Outcome("chaos_prize", Kind.ITEM, 2, 2, "CHAOS", 1, "Something is humming."));
        // Good
        t.add(new Outcome("mythic_prize", Kind.ITEM, 2, 4, "MYTHIC", 1, null));
        t.add(new Outcome("legendary_prize", Kind.ITEM, 1, 8, "LEGENDARY", 1, null));
        t.add(new Outcome("epic_shower", Kind.ITEM_SHOWER, 1, 10, "EPIC", 4, null));
        t.add(new Outcome("rare_item", Kind.ITEM, 1, 16, "RARE", 1, null));
        t.add(new Outcome("good_effect", Kind.EFFECT, 1, 10, null, 1, "You feel better about this."));
        t.add(new Outcome("companions", Kind.COMPANION, 1, 6, null, 3, "Friends!"));
        // Everyday
        t.add(new Outcome("uncommon_item", Kind.ITEM, 0, 20, "UNCOMMON", 1, null));
        t.add(new Outcome("common_shower", Kind.ITEM_SHOWER, 0, 16, "COMMON", 6, null));
        t.add(new Outcome("prank", Kind.PRANK, 0, 10, null, 16, "Very funny."));
        t.add(new Outcome("dud", Kind.DUD, 0, 8, null, 0, "Nothing. Nothing at all."));
        // Bad
        t.add(new Outcome("ambush_small", Kind.AMBUSH, -1, 12, null, 3, "That was a mistake."));
        t.add(new Outcome("bad_effect", Kind.EFFECT, -1, 10, null, 1, "That tastes wrong."));
        t.add(new Outcome("boom_small", Kind.BOOM, -1, 8, null, 2, null));
        // Doomed
        t.add(new Outcome("ambush_big", Kind.AMBUSH, -2, 4, null, 6, "Run."));
        t.add(new Outcome("boom_big", Kind.BOOM, -2, 3, null, 4, null));
        return List.copyOf(t);
    }
}
