package dev.sollevan.modes;

/**
 * PvP kill rewards: a heal, absorption and momentum that grow with the streak,
 * a better loot roll, and coins.
 */
public final class KillRewards {
    public static final float HEAL = 6.0F;
    public static final int MOMENTUM_TICKS = 100;
    public static final int MAX_STREAK = 4;
    public static final int COINS = 40;

    /** What one kill earns. */
    public record Reward(float heal, float absorption, int speedAmplifier,
            int lootTierBump, int coins) {
    }

    private KillRewards() {
    }

    public static Reward forKill(int streak, boolean doubleCoins) {
        int s = Math.max(0, Math.min(MAX_STREAK, streak));
        float absorption = 2.0F * s;          // one extra heart of padding per streak kill
        int speed = s >= 2 ? 1 : -1;           // momentum from the third kill on; -1 means none
        int bump = s >= 3 ? 2 : (s >= 1 ? 1 : 0);
        int coins = COINS * (doubleCoins ? 2 : 1);
        return new Reward(HEAL, absorption, speed, bump, coins);
    }

    public static String announce(int streak) {
        return switch (Math.min(streak + 1, 5)) {
            case 1 -> "Kill! +3 hearts";
            case 2 -> "Double kill! +3 hearts, absorption";
            case 3 -> "Triple kill! Momentum and a better loot roll";
            case 4 -> "Four down. The round is watching you.";
            default -> "Rampage: " + (streak + 1) + " kills";
        };
    }
}
