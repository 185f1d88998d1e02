package dev.sollevan.economy;

/**
 * Crystal payouts for a finished round.
 */
public final class CoinRewards {

    /** Paid for playing a round at all. */
    public static final int PARTICIPATION = 25;
    /** Paid per kill at the full rate. */
    public static final int PER_KILL = 40;
    public static final int WIN = 150;
    public static final int RUNNER_UP = 70;
    /** Bonus for the most kills in the round, given at least one kill. */
    public static final int MOST_KILLS_BONUS = 50;
    /** Paid for reaching the final battle. */
    public static final int FINALIST = 30;
    /** Multiplier on the win pay for the first win of the day. */
    public static final double FIRST_WIN_MULTIPLIER = 2.0;
    /** Kills paid at the full rate; later kills pay half. */
    public static final int FULL_RATE_KILLS = 6;

    /**
     * The facts of a single round that the payout depends on.
     */
    public record Round(int kills, boolean won, boolean runnerUp, boolean reachedBattle,
                        boolean mostKills, boolean firstWinOfDay, int playersInRound) {
        public Round {
            if (kills < 0) {
                throw new IllegalArgumentException("Negative kills");
            }
            if (playersInRound < 1) {
                throw new IllegalArgumentException("A round needs a player");
            }
            if (won && runnerUp) {
                throw new IllegalArgumentException("A winner cannot also be runner-up");
            }
        }
    }

    private CoinRewards() {
    }

    /** Whole Crystals for one round. Never negative. */
    public static int payout(Round round) {
        double pay = PARTICIPATION;
        pay += killPay(round.kills());
        if (round.reachedBattle()) {
            pay += FINALIST;
        }
        if (round.mostKills() && round.kills() > 0) {
            pay += MOST_KILLS_BONUS;
        }
        if (round.won()) {
            double winPay = WIN * (0.70 + 0.30 * Math.min(8, round.playersInRound()) / 4.0);
            if (round.firstWinOfDay()) {
                winPay *= FIRST_WIN_MULTIPLIER;
            }
            pay += winPay;
        } else if (round.runnerUp()) {
            pay += RUNNER_UP;
        }
        return (int) Math.round(pay);
    }

    /** Kill pay: full rate up to {@link #FULL_RATE_KILLS} kills, half rate after. */
    public static int killPay(int kills) {
        if (kills <= 0) {
            return 0;
        }
        int full = Math.min(kills, FULL_RATE_KILLS);
        int diminished = kills - full;
        return full * PER_KILL + (int) Math.round(diminished * PER_KILL * 0.5);
    }

    /** One line breaking down the payout for the player. */
    public static String explain(Round round) {
        StringBuilder line = new StringBuilder("+" + payout(round) + " Crystals (");
        line.append("played ").append(PARTICIPATION);
        if (round.kills() > 0) {
            line.append(", ").append(round.kills()).append(" kills ").append(killPay(round.kills()));
        }
        if (round.reachedBattle()) {
            line.append(", finalist ").append(FINALIST);
        }
        if (round.mostKills() && round.kills() > 0) {
            line.append(", most kills ").append(MOST_KILLS_BONUS);
        }
        if (round.won()) {
            line.append(round.firstWinOfDay() ? ", WIN x2" : ", win");
        } else if (round.runnerUp()) {
            line.append(", runner-up ").append(RUNNER_UP);
        }
        return line.append(")").toString();
    }
}
