package dev.sollevan.loot;

/** Number of loot rolls for a loot boost multiplier. */
public final class LootRollCount {
    private LootRollCount() {}

    public static int blocks(int multiplier) {
        if (multiplier < 1 || multiplier > 3) throw new IllegalArgumentException("Loot boost must be 1..3.");
        return multiplier;
    }

    public static int structure(int baseRolls, int multiplier) {
        // A chest holds 27 slots.
        return structure(baseRolls, multiplier, 27);
    }

    /** Rolls a table gets, capped at 27 and at the container's capacity. */
    public static int structure(int baseRolls, int multiplier, int capacity) {
        if (baseRolls < 1 || baseRolls > 27) throw new IllegalArgumentException("Chest rolls must be 1..27.");
        if (capacity < 1) throw new IllegalArgumentException("Container capacity must be positive.");
        return Math.min(Math.min(27, capacity), baseRolls * blocks(multiplier));
    }
}
