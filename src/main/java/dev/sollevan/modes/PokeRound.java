package dev.sollevan.modes;

import dev.sollevan.loot.PowerTiers;
import dev.sollevan.loot.Tier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

/**
 * The rules for Pokémon Pond, as data: stocking odds, pond sizes, buckets,
 * steals and battle teams.
 */
public final class PokeRound {

    private PokeRound() {}

    public static final int LEVEL = 80;
    public static final int POND_SECONDS = 240;
    public static final int RESTOCK_SECONDS = 20;
    public static final int STOCK_PER_PLAYER = 2;
    public static final int LIVE_PER_PLAYER = 3;
    public static final int TEAM_CAP = 6;
    /** A player keeps landing until their bucket holds this many, and then they stop. */
    public static final int LANDING_CAP = 12;
    public static final int BATTLE_TEAM = 3;
    public static final int LEGENDARY_CAP = 1;

    public static final int REEL_TICKS = 40;
    public static final int STEAL_TICKS = 30;

    public static final int MIN_PLAYERS = 2;
    public static final int MAX_PLAYERS = 8;

    // ---- The pond ------------------------------------------------------

    /**
     * The odds of a stock, per tier. Opening the window is mostly ordinary
     * Pokémon with a small chance at a good one; closing it leans towards the
     * higher tiers.
     */
    private static final double[] OPENING =
            new double[]{55, 30, 12, 3, 0, 0, 0};
    private static final double[] CLOSING =
            new double[]{8, 17, 30, 28, 13, 3.2, 0.8};

    /**
     * The mix in force at a point of the window, as raw weights for
     * {@link #stockTier}. At progress 0 this is the opening table and at 1 it
     * is the closing one, with linear interpolation between them.
     */
    public static double[] mixAt(double progress) {
        // Progress outside [0,1] is clamped, so late calls keep the closing table.
        double t = Math.min(1.0, Math.max(0.0, progress));
        // Entries follow Tier ordinal order, so OPENING and CLOSING need at least as many entries
        // as Tier has constants.
        double[] mix = new double[Tier.values().length];
        for (int i = 0; i < mix.length; i++) {
            mix[i] = OPENING[i] + (CLOSING[i] - OPENING[i]) * t;
        }
        return mix;
    }

    /**
     * Which tier a fresh stock should roll at a given point in the pond's
     * window, for {@code progress} and {@code roll} in [0,1). Deterministic in
     * its inputs; the caller owns the clock and the dice.
     */
    public static Tier stockTier(double progress, double roll) {
        double[] mix = mixAt(progress);
        double total = 0;
        for (double m : mix) {
            total += m;
        }
        // Capping the roll just under 1 keeps target below the weight total, so the loop below
        // always returns. At progress 0.5 the weights are {31.5, 23.5, 21, 15.5, 6.5, 1.6, 0.4},
        // which sum to 100, so a roll of 0.9 gives a target of 90 and lands in the fourth tier.
        double target = Math.min(0.9999999, Math.max(0.0, roll)) * total;
        double acc = 0;
        for (Tier tier : Tier.values()) {
            acc += mix[tier.ordinal()];
            if (target < acc) {
                return tier;
            }
        }
        // Both tables sum to 100, so every blend does too; this is reached only if the weights sum
        // to zero.
        return Tier.COMMON;
    }

    /** Whether a stock of this tier is placed in the centre of the pond: epic and above. */
    public static boolean stocksInCentre(Tier tier) {
        // This relies on Tier being declared from weakest to strongest.
        return tier.ordinal() >= Tier.EPIC.ordinal();
    }

    /**
     * Which species a rolled tier actually stocks. A tier can come up empty,
     * so this widens outward to the nearest tier that has species, trying the
     * lower one first.
     */
    public static String species(PowerTiers pool, Tier tier, double roll) {
        List<String> families = pool.families(tier);
        if (families.isEmpty()) {
            // At each distance the lower tier is tried before the higher one, so an empty fourth
            // tier tries the third, then the fifth, then the second.
            for (int step = 1; step < Tier.values().length; step++) {
                int below = tier.ordinal() - step;
                int above = tier.ordinal() + step;
                if (below >= 0 && !pool.families(Tier.values()[below]).isEmpty()) {
                    families = pool.families(Tier.values()[below]);
                    break;
                }
                if (above < Tier.values().length
                        && !pool.families(Tier.values()[above]).isEmpty()) {
                    families = pool.families(Tier.values()[above]);
                    break;
                }
            }
        }
        if (families.isEmpty()) {
            throw new IllegalStateException("No species are available at any tier");
        }
        // The clamp keeps the index below the list size; the min below also guards the top.
        int i = (int) (Math.min(0.9999999, Math.max(0.0, roll)) * families.size());
        return families.get(Math.min(families.size() - 1, i));
    }

    private static int checkPlayers(int players) {
        if (players < MIN_PLAYERS || players > MAX_PLAYERS) {
            throw new IllegalArgumentException("The pond holds " + MIN_PLAYERS + " to "
                    + MAX_PLAYERS + " players");
        }
        return players;
    }

    /** The stock released per restock: two per player. */
    public static int stockSize(int players) {
        return checkPlayers(players) * STOCK_PER_PLAYER;
    }

    /** How many Pokemon may be swimming at once. */
    public static int liveCap(int players) {
        return checkPlayers(players) * LIVE_PER_PLAYER;
    }

    /** Whether the pond restocks at this second of its window. */
    public static boolean restocks(int elapsedSeconds) {
        // Restocks fall at 0, 20 and so on up to 220, since 240 is excluded. That makes 12
        // restocks per window.
        return elapsedSeconds >= 0
                && elapsedSeconds % RESTOCK_SECONDS == 0
                && elapsedSeconds < POND_SECONDS;
    }

    /**
     * How many Pokémon one restock may put in the water: a full stock, but
     * never more than the live cap leaves room for.
     */
    public static int releaseNow(int players, int alreadySwimming) {
        // With 4 players the stock is 8 and the cap is 12. If 7 are swimming, 5 are released; if
        // 15 are swimming, 0 are. A negative count is treated as 0.
        return Math.max(0, Math.min(stockSize(players),
                liveCap(players) - Math.max(0, alreadySwimming)));
    }

    // ---- Landings and big game -----------------------------------------

    /** One player's catch, with counts of legendaries, steals and losses. */
    public static final class Bucket {
        private final UUID owner;
        private final List<String> landed = new ArrayList<>();
        private int legendaries;
        private int stolen;
        private int lost;

        public Bucket(UUID owner) {
            this.owner = owner;
        }

        public UUID owner() {
            return owner;
        }

        public List<String> landed() {
            // Callers get a copy, so the landing and legendary caps can only be passed through
            // land.
            return List.copyOf(landed);
        }

        public int size() {
            return landed.size();
        }

        /** They stop landing here, not at six: the keep cap is applied afterwards. */
        public boolean full() {
            return landed.size() >= LANDING_CAP;
        }

        public boolean overKeepCap() {
            return landed.size() > TEAM_CAP;
        }

        public int legendaries() {
            return legendaries;
        }

        public int stolen() {
            return stolen;
        }

        public int lost() {
            return lost;
        }

        /**
         * Whether the player may land this species: the bucket must have room,
         * and only one legendary may ever be landed.
         */
        public boolean mayLand(String species, boolean legendary) {
            if (full()) {
                return false;
            }
            // This counter never goes down, not even when trimToTeam throws a legendary back, so
            // the cap holds for the whole round.
            return !legendary || legendaries < LEGENDARY_CAP;
        }

        /**
         * Cuts the bucket down to the team cap, keeping the strongest by
         * {@code power} and throwing the weakest back.
         *
         * @return what was thrown back
         */
        public List<String> trimToTeam(
                ToDoubleFunction<String> power) {
            if (landed.size() <= TEAM_CAP) {
                return List.of();
            }
            List<String> ranked = new ArrayList<>(landed);
            // The sort is descending by power. Because List.sort is stable, ties keep their
            // landing order.
            ranked.sort((a, b) -> Double.compare(power.applyAsDouble(b), power.applyAsDouble(a)));
            List<String> keep = new ArrayList<>(ranked.subList(0, TEAM_CAP));
            List<String> dropped = List.copyOf(ranked.subList(TEAM_CAP, ranked.size()));
            landed.clear();
            landed.addAll(keep);
            return dropped;
        }

        public boolean land(String species, boolean legendary) {
            if (!mayLand(species, legendary)) {
                return false;
            }
            landed.add(species);
            if (legendary) {
                legendaries++;
            }
            return true;
        }

        /**
         * These are package-private, so only code in this package, such as steal, updates these
         * counts.
         */
        void recordSteal() {
            stolen++;
        }

        void recordLoss() {
            lost++;
        }

        /** The strongest three, by a power function of the caller's choosing. */
        public List<String> battleTeam(ToDoubleFunction<String> power) {
            // The team has fewer than three members when fewer have been landed.
            return landed.stream()
                    .sorted((a, b) -> Double.compare(power.applyAsDouble(b), power.applyAsDouble(a)))
                    .limit(BATTLE_TEAM)
                    .toList();
        }

        public double power(ToDoubleFunction<String> power) {
            return battleTeam(power).stream().mapToDouble(power).sum();
        }

        public boolean readyToBattle() {
            return !landed.isEmpty();
        }
    }

    /**
     * A steal: the thief lands the species if their bucket allows it, and the
     * steal is recorded for the thief and the loss for the victim.
     */
    public static boolean steal(Bucket thief, Bucket victim, String species, boolean legendary) {
        // mayLand is checked first, so the counters only change when the land will succeed.
        if (thief == victim || !thief.mayLand(species, legendary)) {
            return false;
        }
        // The result is ignored because mayLand has just passed with the same arguments.
        thief.land(species, legendary);
        thief.recordSteal();
        // Nothing is removed from the victim's bucket here; only its loss count changes.
        victim.recordLoss();
        return true;
    }

    // ---- Provenance ----------------------------------------------------

    /** Whether Cobblemon ids may appear in the given mode. */
    public static boolean allowedInMode(String modeId) {
        return "pokemon".equals(modeId);
    }

    public static boolean isCobblemon(String itemId) {
        // A null id counts as not Cobblemon.
        return itemId != null
                && (itemId.startsWith("cobblemon:") || itemId.startsWith("cobblemon_"));
    }
}
