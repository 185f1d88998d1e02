package dev.sollevan.economy;

import java.util.ArrayList;
import java.util.List;

/**
 * The lobby slot machine: three weighted reels.
 *
 * <p>Payouts are multiples of the stake. Three of a kind pays that symbol's triple multiplier;
 * any other pair pays {@link #PAIR_MULTIPLIER}, except a pair of coal, which pays nothing.
 */
public final class SlotMachine {

    private SlotMachine() {}

    public enum Symbol {
        COAL("Coal", 30, 0),
        IRON("Iron", 22, 8),
        GOLD("Gold", 16, 18),
        DIAMOND("Diamond", 10, 50),
        EMERALD("Emerald", 6, 120),
        NETHER_STAR("Nether Star", 3, 400),
        CRYSTAL("Crystal", 1, 2000);

        private final String display;
        private final int weight;
        private final int tripleMultiplier;

        Symbol(String display, int weight, int tripleMultiplier) {
            this.display = display;
            this.weight = weight;
            this.tripleMultiplier = tripleMultiplier;
        }

        public String display() { return display; }
        public int weight() { return weight; }
        public int tripleMultiplier() { return tripleMultiplier; }
    }

    public static final int PAIR_MULTIPLIER = 2;
    public static final int MIN_STAKE = 10;
    public static final int MAX_STAKE = 500;

    /** Total weight of the reel stops; the weighted draw and the RTP walk both rest on this. */
    private static final int TOTAL_WEIGHT;

    /** Every reel stop in weighted order, so a uniform pick lands per the symbol weights. */
    private static final Symbol[] STOPS;

    static {
        List<Symbol> stops = new ArrayList<>();
        for (Symbol symbol : Symbol.values()) {
            for (int i = 0; i < symbol.weight(); i++) stops.add(symbol);
        }
        STOPS = stops.toArray(new Symbol[0]);
        TOTAL_WEIGHT = STOPS.length;
    }

    /** One pull's result. */
    public record Spin(Symbol left, Symbol middle, Symbol right, int stake, int payout) {

        public boolean win() { return payout > 0; }

        /** Whether the pull landed three CRYSTALs. */
        public boolean jackpot() {
            return left == Symbol.CRYSTAL && middle == Symbol.CRYSTAL && right == Symbol.CRYSTAL;
        }

        public String line() {
            return left.display() + " | " + middle.display() + " | " + right.display();
        }
    }

    public static int stops() { return TOTAL_WEIGHT; }

    /** The symbol at a weighted reel stop. {@code uniformRoll} is in [0,1). */
    public static Symbol reel(double uniformRoll) {
        int stop = (int) (Math.min(0.9999999, Math.max(0.0, uniformRoll)) * TOTAL_WEIGHT);
        return STOPS[Math.min(TOTAL_WEIGHT - 1, stop)];
    }

    /** Pull the handle: three weighted reels. */
    public static Spin spin(int stake, double rollLeft, double rollMiddle, double rollRight) {
        if (stake < MIN_STAKE || stake > MAX_STAKE) {
            throw new IllegalArgumentException("Stake must be " + MIN_STAKE + ".." + MAX_STAKE);
        }
        Symbol left = reel(rollLeft);
        Symbol middle = reel(rollMiddle);
        Symbol right = reel(rollRight);
        return new Spin(left, middle, right, stake, payout(stake, left, middle, right));
    }

    /** The payout for a finished reel row: triple, pair, or nothing. */
    public static int payout(int stake, Symbol left, Symbol middle, Symbol right) {
        if (left == middle && middle == right) {
            return stake * left.tripleMultiplier();
        }
        Symbol pair = left == middle ? left : (middle == right ? middle : (left == right ? left : null));
        if (pair != null && pair != Symbol.COAL) {
            return stake * PAIR_MULTIPLIER;
        }
        return 0;
    }

    /** Return to player computed exactly off the weighted symbol probabilities. */
    public static double returnToPlayer() {
        double total = 0;
        for (Symbol a : Symbol.values()) {
            for (Symbol b : Symbol.values()) {
                for (Symbol c : Symbol.values()) {
                    double probability = (double) a.weight() / TOTAL_WEIGHT
                            * b.weight() / TOTAL_WEIGHT
                            * c.weight() / TOTAL_WEIGHT;
                    // Payout is proportional to stake, so measure it on a stake of 100.
                    total += probability * payout(100, a, b, c) / 100.0;
                }
            }
        }
        return total;
    }
}
