package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pond: everyone fishes from one central lake.
 *
 * <p>The lake is a square of water around the origin; each player has a platform on a ring
 * around it, spread evenly by seat. A rod bites only within {@link #rodRange} of the
 * fisherman. Rare fish are stocked on the centre island, within {@link #CENTRE_RING} blocks
 * of the middle; the rest anywhere in the water.</p>
 *
 * <p>This class owns the geometry only - plain maths, so none of it needs a live server.</p>
 */
public final class PokePond {

    /** Side length of the square lake, in blocks. */
    public static final int WATER = 30;
    /** Width of the wall ringing the lake, in blocks. */
    public static final int RIM = 5;
    /** Side length of one player's square platform, in blocks. */
    public static final int PLATFORM = 5;
    /** Blocks from the lake's edge out to the platform ring. */
    public static final int PLATFORM_INSET = 3;
    /** How many blocks deep the lake runs. */
    public static final int DEPTH = 3;
    /** Radius of the centre island, where rare fish are stocked. */
    public static final int CENTRE_RING = 6;
    /** Y of the lake surface. */
    public static final int SURFACE_Y = 100;

    private PokePond() {}

    /** A position in the lake, as plain maths for headless tests. */
    public record Spot(int x, int y, int z) {
        /** Horizontal distance - the rod cares about reach across the water, not in the air. */
        public double distanceTo(Spot other) {
            // Y is ignored, so a target below the surface counts only by its horizontal distance.
            return Math.hypot(x - other.x(), z - other.z());
        }
    }

    /** The lake's centre, at surface level. */
    public static Spot centre() {
        return new Spot(0, SURFACE_Y, 0);
    }

    /** How far the water reaches from the lake's centre: half its side. */
    public static int reach() {
        // 15 for a 30-block lake.
        return WATER / 2;
    }

    /**
     * Where platform {@code index} of {@code players} sits, one block above the surface.
     * Spread evenly round a circle so no one owns more of the edge than anyone else.
     */
    public static Spot platform(int index, int players) {
        // The player count bounds come from PokeRound's constants.
        if (players < PokeRound.MIN_PLAYERS || players > PokeRound.MAX_PLAYERS) {
            throw new IllegalArgumentException("The pond holds two to eight players");
        }
        if (index < 0 || index >= players) {
            throw new IllegalArgumentException("No such platform: " + index);
        }
        // Seat 0 is on +X, and seats go round counter-clockwise in X/Z. With 4 players and d = 18:
        // (18,0), (0,18), (-18,0), (0,-18).
        double a = 2 * Math.PI * index / players;
        int d = reach() + PLATFORM_INSET;
        return new Spot((int) Math.round(Math.cos(a) * d), SURFACE_Y + 1,
                (int) Math.round(Math.sin(a) * d));
    }

    /** Every platform of a lobby, in seat order. */
    public static List<Spot> platforms(int players) {
        if (players < PokeRound.MIN_PLAYERS || players > PokeRound.MAX_PLAYERS) {
            throw new IllegalArgumentException("The pond holds two to eight players");
        }
        List<Spot> out = new ArrayList<>();
        for (int i = 0; i < players; i++) {
            out.add(platform(i, players));
        }
        return List.copyOf(out);
    }

    /** True when (x, z) is in the water - the whole square lake. */
    public static boolean inWater(int x, int z) {
        // Inclusive: x or z = ±15 still counts as water.
        return Math.abs(x) <= WATER / 2 && Math.abs(z) <= WATER / 2;
    }

    /** True when (x, z) is on the centre island. */
    public static boolean inCentre(int x, int z) {
        // This is a Euclidean radius, inclusive: (6,0) is on the island, (5,4) is not.
        return Math.hypot(x, z) <= CENTRE_RING;
    }

    /**
     * Where a fish is stocked, from two injected rolls in [0,1): one for the distance from
     * the centre, one for the angle. Rare fish stay on the centre island; the rest spread
     * over the lake. The spot sits one block below the surface.
     */
    public static Spot stockSpot(boolean rare, double distanceRoll, double angleRoll) {
        // Both rolls are clamped. An angle roll of 1 gives 2π, the same direction as 0.
        double share = Math.min(1, Math.max(0, distanceRoll));
        double a = Math.min(1, Math.max(0, angleRoll)) * 2 * Math.PI;
        // Common fish use radius 14, one block inside the water's reach.
        double maxRadius = rare ? CENTRE_RING : reach() - 1;
        // The square root spreads spots evenly by area. A share of 0.25 lands at half the maximum
        // radius.
        double r = maxRadius * Math.sqrt(share); // uniform over the disc
        int sx = (int) Math.round(Math.cos(a) * r);
        int sz = (int) Math.round(Math.sin(a) * r);
        // Nudge inward until rounding no longer pushes the spot out of its area.
        while (rare && !inCentre(sx, sz)) {
            sx -= Integer.signum(sx);
            sz -= Integer.signum(sz);
        }
        while (!inWater(sx, sz)) {
            sx -= Integer.signum(sx);
            sz -= Integer.signum(sz);
        }
        return new Spot(sx, SURFACE_Y - 1, sz);
    }

    /** Distance from a platform to the centre of the lake. */
    public static double platformDistanceToCentre() {
        return reach() + PLATFORM_INSET;
    }

    /**
     * How far the rod bites from a fisherman: from a platform, past the centre island's
     * far edge, plus one block.
     */
    public static int rodRange() {
        // With the current constants: 18 + 6 = 24, plus one gives 25.
        return (int) Math.ceil(platformDistanceToCentre() + CENTRE_RING) + 1;
    }

    /** True when a cast by {@code caster} can reach {@code target}. */
    public static boolean withinRod(Spot caster, Spot target) {
        return caster.distanceTo(target) <= rodRange();
    }

    /** Inner radius of the platform ring. */
    public static int platformInnerRadius() {
        // PLATFORM / 2 is integer 2, so the ring runs from 16 to 20.
        return reach() + PLATFORM_INSET - PLATFORM / 2;
    }

    /** Outer radius of the platform ring. */
    public static int platformOuterRadius() {
        return reach() + PLATFORM_INSET + PLATFORM / 2;
    }
}
