/*
 * Turns a live player count and a mob count into a batch size, and clamped rolls into a species
 * id, a distance and an angle that combine into an integer offset. Every method is a pure function
 * of its arguments, and out-of-range rolls are clamped rather than rejected.
 */
package dev.sollevan.round;

import java.util.List;

/**
 * Pure passive-mob rules: which animals spawn, at what distance, in what
 * batch size and up to what population.
 */
public final class PassiveMobPlan
{
    /** Five seconds at 20 ticks per second. */
    public static final int CHECK_INTERVAL_TICKS = 20 * 5;
    /** Maximum round animals per living player. */
    public static final int PER_PLAYER_CAP = 4;
    public static final int SPAWN_BATCH = 2;
    public static final int MIN_RADIUS = 10;
    public static final int MAX_RADIUS = 24;

    /**
     * Order matters: species(double) maps equal-width slices of the roll range onto this list, so
     * reordering it changes which roll yields which id.
     */
    private static final List<String> SPECIES = List.of(
            "minecraft:pig",
            "minecraft:cow",
            "minecraft:sheep",
            "minecraft:chicken",
            "minecraft:rabbit",
            "minecraft:horse",
            "minecraft:llama",
            "minecraft:fox",
            "minecraft:goat",
            "minecraft:mooshroom",
            "minecraft:turtle",
            "minecraft:panda",
            "minecraft:parrot",
            "minecraft:bee",
            "minecraft:axolotl",
            "minecraft:cat",
            "minecraft:wolf",
            "minecraft:donkey",
            "minecraft:ocelot",
            "minecraft:frog"
    );

    private PassiveMobPlan() {}

    public static List<String> species()
    {
        return SPECIES;
    }

    public static int spawnCount(int playersAlive, int aliveMobs)
    {
        if (playersAlive <= 0) return 0;
        int target = playersAlive * PER_PLAYER_CAP;
        // With 3 players the target is 12. If 11 are alive it returns 1, and if 12 or more are
        // alive it returns 0. A negative alive count counts as 0.
        return Math.max(0, Math.min(SPAWN_BATCH, target - Math.max(0, aliveMobs)));
    }

    public static String species(double roll)
    {
        // Clamping just below 1 keeps a roll of 1.0 at index 19 instead of 20. With 20 ids, each
        // slice of the roll range is 0.05 wide.
        int index = (int) (Math.min(0.999999d, Math.max(0d, roll)) * SPECIES.size());
        return SPECIES.get(Math.min(SPECIES.size() - 1, index));
    }

    public static int radius(double roll)
    {
        double normalized = Math.min(1d, Math.max(0d, roll));
        // A roll of 0.5 gives 10 + round(7.0) = 17, and the result always lies between 10 and 24.
        return MIN_RADIUS + (int) Math.round(normalized * (MAX_RADIUS - MIN_RADIUS));
    }

    public static double angle(double roll)
    {
        return Math.min(1d, Math.max(0d, roll)) * Math.PI * 2d;
    }

    /**
     * The cosine term comes first and the sine term second. Rolls of 0 and 0.25 give distance 10
     * at π/2, so the result is {0, 10}. Rounding each term means the true distance can differ
     * slightly from the radius.
     */
    public static int[] offset(double radiusRoll, double angleRoll)
    {
        int distance = radius(radiusRoll);
        double angle = angle(angleRoll);
        return new int[] {
                (int) Math.round(Math.cos(angle) * distance),
                (int) Math.round(Math.sin(angle) * distance)
        };
    }
}
