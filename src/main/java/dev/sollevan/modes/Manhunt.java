package dev.sollevan.modes;

import java.util.Locale;

/**
 * Manhunt: one runner gets a head start and everyone else hunts them with compasses
 * that only refresh every so often.
 *
 * <p>This is pure rule maths: head start, compass refresh interval, the runner's
 * absorption and the chase clock. The runner wins by outlasting the clock.</p>
 */
public final class Manhunt {

    /** Shortest allowed chase, in minutes. */
    public static final int MIN_CHASE_MINUTES = 8;
    /** Longest allowed chase, in minutes. */
    public static final int MAX_CHASE_MINUTES = 25;

    /** Coarse distance band a hunter sees. */
    public enum Heat {
        /**
         * MAX_VALUE makes Freezing the catch-all band.
         */
        FREEZING("Freezing", Integer.MAX_VALUE),
        COLD("Cold", 400),
        WARM("Warm", 150),
        HOT("Hot", 60),
        BURNING("Burning", 15);

        private final String label;
        private final int blocks;

        Heat(String label, int blocks) {
            this.label = label;
            this.blocks = blocks;
        }

        public String label() {
            return label;
        }

        /** Upper bound of each band in blocks - Freezing is everything beyond. */
        public int blocks() {
            return blocks;
        }
    }

    /** Per-round tuning. */
    public record Rules(
            int headStartSeconds,
            int compassRefreshTicks,
            int runnerAbsorptionHearts,
            int chaseMinutes) {

        public Rules {
            if (headStartSeconds < 10) {
                throw new IllegalArgumentException(
                        "A head start shorter than ten seconds is not one");
            }
            // At least 20 also keeps the modulo divisor in refreshes non-zero.
            if (compassRefreshTicks < 20) {
                throw new IllegalArgumentException(
                        "A compass that refreshes every tick is a GPS");
            }
            if (chaseMinutes < MIN_CHASE_MINUTES || chaseMinutes > MAX_CHASE_MINUTES) {
                throw new IllegalArgumentException(
                        "A chase runs 8..25 minutes");
            }
        }

        /** Seconds between compass refreshes, for messages. */
        public int compassRefreshSeconds() {
            // Integer division: 50 ticks reads as 2s. rulesFor always produces whole seconds.
            return compassRefreshTicks / 20;
        }
    }

    private Manhunt() {}

    /**
     * Derive rules from the hunter count (counted up to 8). More hunters means a longer
     * head start, slower compass refreshes, more absorption for the runner and a longer
     * chase.
     */
    public static Rules rulesFor(int hunters) {
        if (hunters < 1) {
            throw new IllegalArgumentException("Manhunt needs at least one hunter");
        }
        // Hunters beyond 8 change nothing.
        int h = Math.min(8, hunters);
        // With 1 hunter: 45s head start, 180-tick (9s) refresh, 0 hearts, 11 minutes. With 4: 90s,
        // 18s, 6 hearts, 17 minutes. With 8: 150s, 30s, 14 hearts, 25 minutes.
        int headStart = 30 + 15 * h;
        int refresh = 20 * (6 + 3 * h);
        // Past a 1v1 the runner gets absorption hearts.
        int hearts = Math.max(0, h - 1) * 2;
        // The chase ceiling clamps large lobbies.
        int minutes = MIN_CHASE_MINUTES + 2 * h + 1;
        return new Rules(headStart, refresh, hearts, Math.min(MAX_CHASE_MINUTES, minutes));
    }

    /** The readout for a hunter's distance to the runner. */
    public static Heat heat(double blocks) {
        // Closest band whose upper bound still holds, from the tightest band out.
        Heat[] closestFirst = {Heat.BURNING, Heat.HOT, Heat.WARM, Heat.COLD, Heat.FREEZING};
        for (Heat h : closestFirst) {
            // Bounds are inclusive: 15 blocks is Burning, 16 is Hot.
            if (blocks <= h.blocks()) {
                return h;
            }
        }
        // Reached for NaN or for distances above Integer.MAX_VALUE, since neither passes the check
        // above.
        return Heat.FREEZING;
    }

    /** Does the compass refresh on this tick? */
    public static boolean refreshes(int elapsedTicks, Rules rules) {
        // Tick 0 refreshes. Negative ticks never do.
        return elapsedTicks >= 0 && elapsedTicks % rules.compassRefreshTicks() == 0;
    }

    /** Whether the head start is over. */
    public static boolean huntingHasStarted(int elapsedTicks, Rules rules) {
        // The code treats 20 ticks as one second throughout.
        return elapsedTicks >= rules.headStartSeconds() * 20;
    }

    /** The runner has run out the clock. */
    public static boolean runnerOutlastedThem(int elapsedTicks, Rules rules) {
        return elapsedTicks >= rules.chaseMinutes() * 60 * 20;
    }

    /** Seconds left on the chase clock. */
    public static int secondsRemaining(int elapsedTicks, Rules rules) {
        // Ticks are truncated to whole seconds, so 19 ticks in, the clock still shows the full
        // chase.
        return Math.max(0, rules.chaseMinutes() * 60 - elapsedTicks / 20);
    }

    /** Action-bar line a hunter sees. */
    public static String hunterReadout(int elapsedTicks, double blocks, Rules rules) {
        if (!huntingHasStarted(elapsedTicks, rules)) {
            int waiting = rules.headStartSeconds() - elapsedTicks / 20;
            return "Compasses wake in " + Math.max(0, waiting) + "s";
        }
        Heat heat = heat(blocks);
        // The separator is a middle dot.
        return heat.label().toUpperCase(Locale.ROOT) + " \u00B7 "
                + Math.round(blocks) + " blocks \u00B7 needle every "
                + rules.compassRefreshSeconds() + "s";
    }

    /** Action-bar line the runner sees. */
    public static String runnerReadout(int elapsedTicks, Rules rules) {
        if (!huntingHasStarted(elapsedTicks, rules)) {
            return "Run. They get compasses in "
                    + Math.max(0, rules.headStartSeconds() - elapsedTicks / 20) + "s";
        }
        int left = secondsRemaining(elapsedTicks, rules);
        // Seconds are zero-padded: 125 seconds reads "2m 05s".
        return "Survive " + left / 60 + "m " + String.format("%02d", left % 60) + "s";
    }
}
