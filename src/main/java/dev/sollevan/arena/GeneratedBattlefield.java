/*
 * Computes a procedural battlefield as a pure function of seed and coordinates, storing nothing
 * per block. The seed modulo 4 picks one of four themes that drive the title, materials and
 * building heights. Streets nine blocks wide run along x or z at 0 and ±30, with a border at 57 or
 * more; a 4×4 grid of 30-block cells fills the gaps, each cell holding a building or, per its
 * hash, an open yard.
 */
package dev.sollevan.arena;

import static dev.sollevan.round.ArenaLayout.Material.*;

import dev.sollevan.round.ArenaLayout;

public final class GeneratedBattlefield {
    private final long seed;
    private final int theme;
    public GeneratedBattlefield(long seed) { this.seed = seed; this.theme = theme(seed); }

    public static String title(long seed) {
        return switch (theme(seed)) {
            case 0 -> "Lantern Village"; case 1 -> "Neon City Blocks"; case 2 -> "Lost Temple Quarter";
            default -> "Shattered Fortress"; };
    }

    /**
     * floorMod keeps negative seeds in 0..3; a seed of -5 gives 3, the fortress theme.
     */
    private static int theme(long seed) { return (int) Math.floorMod(seed, 4L); }

    public ArenaLayout.Material at(int x, int y, int z) {
        if (y < 0) return y == -1 ? BRICK : OBSIDIAN;
        if (y == 0) return street(x, z)
                ? (Math.abs(x) > 1 && Math.abs(z) > 1 ? TILE : CALCITE)
                : (theme == 2 ? MOSS : theme == 3
                ? CRACKED : STONE);
        if (street(x, z)) return AIR;

        // Cells span x from -60 to 59; x = 20 gives (80)/30 = 2, whose center is -45 + 60 = 15.
        int gx = Math.floorDiv(x + 60, 30), gz = Math.floorDiv(z + 60, 30);
        if (gx < 0 || gx > 3 || gz < 0 || gz > 3) return AIR;
        int cx = -45 + gx * 30, cz = -45 + gz * 30;
        // half is 8 to 10, so a building is 17 to 21 blocks wide and stays clear of the streets.
        int h = hash(gx, gz), half = 8 + h % 3;
        int dx = Math.abs(x - cx), dz = Math.abs(z - cz);
        boolean yard = h % 5 == 0;
        if (yard) {
            if (dx <= 2 && dz <= 2 && y <= 5)
                return y == 5 ? LAMP : theme == 2 ? MOSSY_BRICK : CALCITE;
            if ((dx == 7 && dz >= 4 && dz <= 7) || (dz == 7 && dx >= 4 && dx <= 7))
                return y <= 2 ? (theme == 0 || theme == 2 ? LEAVES : BRICK) : AIR;
            return AIR;
        }
        if (dx > half || dz > half) return AIR;
        int height = switch (theme) { case 0 -> 5 + h % 2; case 1 -> 8 + h % 4; default -> 4 + h % 5; };
        boolean wall = dx == half || dz == half;
        if (wall && (dx <= 3 || dz <= 3) && y <= 3) return AIR;
        if (wall && y >= 3 && y <= 4 && ((dx >= 5 && dx <= 7) || (dz >= 5 && dz <= 7))) return AIR;
        // Ruin themes cut walls to a jagged height; height - 2 is at least 2 there, so the modulus
        // is never zero.
        if (theme >= 2 && wall && y > 3 + hash(x / 3, z / 3) % (height - 2)) return AIR;
        if (wall && y <= height) {
            if (dx == half && dz == half)
                return theme == 0 ? LOG : theme == 1 ? IRON : CALCITE;
            if (y == height) return theme == 1 ? LAMP : theme == 0 ? LOG : MOSSY_BRICK;
            return theme == 0 ? CALCITE : theme == 1 ? QUARTZ : theme == 2 ? MOSSY_BRICK : CRACKED;
        }
        if (theme <= 1 && y == height + 1)
            return theme == 0 ? LOG : BLACKSTONE;
        return (dx >= 4 && dx <= 5 && dz >= 4 && dz <= 5 && y <= 2) ? BRICK : AIR;
    }

    private static boolean street(int x, int z) {
        return Math.abs(x) <= 4 || Math.abs(z) <= 4 || Math.abs(Math.abs(x) - 30) <= 4
                || Math.abs(Math.abs(z) - 30) <= 4 || Math.abs(x) >= 57 || Math.abs(z) >= 57;
    }

    private int hash(int x, int z) {
        long h = seed ^ ((long) x * 341873128712L) ^ ((long) z * 132897987541L);
        h ^= h >>> 33; h *= -49064778989728563L; h ^= h >>> 33;
        // Masking clears the sign bit so callers' % results stay non-negative.
        return (int) (h & Integer.MAX_VALUE);
    }
}
