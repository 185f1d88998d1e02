package dev.sollevan.round;

/**
 * What going over the edge costs a player.
 *
 * During a battle the fall takes five hearts and applies a short slow; outside
 * a battle it only slows.
 */
public final class FallPenalty {
    private FallPenalty() {}

    /** Five hearts. */
    public static final float HEARTS = 5f;
    public static final float PER_HEART = 2f;

    /** Lowest health a non-lethal fall leaves the player with. */
    public static final float SURVIVING_HEALTH = 1f;

    /** A short, clearly-perceptible slow. */
    public static final int SLOWNESS_TICKS = 20 * 4;
    public static final int SLOWNESS_AMPLIFIER = 2;

    public record Penalty(float damage, int slownessTicks, int slownessAmplifier, boolean lethal) {
        public boolean hurts() { return damage > 0; }
    }

    /**
     * What going over the edge costs, given how much health was left.
     *
     * The fall is lethal when the damage would take all remaining health.
     */
    public static Penalty forFall(float currentHealth, boolean inBattle) {
        if (!inBattle) {
            // Outside a battle the fall costs no health.
            return new Penalty(0f, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, false);
        }
        float wanted = HEARTS * PER_HEART;
        if (!Float.isFinite(currentHealth)) return new Penalty(wanted, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, false);
        boolean lethal = currentHealth <= wanted;
        return new Penalty(wanted, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, lethal);
    }

    /**
     * The health the player should end up with after the fall: zero for a
     * lethal fall, otherwise never below {@link #SURVIVING_HEALTH}.
     */
    public static float healthAfter(float currentHealth, boolean inBattle) {
        Penalty penalty = forFall(currentHealth, inBattle);
        if (penalty.lethal()) return 0f;
        return Math.max(SURVIVING_HEALTH, currentHealth - penalty.damage());
    }

    public static String message(Penalty penalty) {
        if (penalty.lethal()) return "You went over the edge with too little health left.";
        if (!penalty.hurts()) return "You went over the edge. Back you go.";
        int hearts = Math.round(penalty.damage() / PER_HEART);
        return "You went over the edge: " + hearts + (hearts == 1 ? " heart" : " hearts") + " and slowed down.";
    }
}
