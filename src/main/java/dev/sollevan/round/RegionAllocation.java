/*
 * Maps each index to a fixed square region on a grid that spreads outward from the origin along
 * both axes, so an index always yields the same center. Each Region can test whether a point lies
 * inside its square or clamp a point into it.
 */
package dev.sollevan.round;

/** A deterministic grid of separated square regions, one per index. */
public final class RegionAllocation
{
    public static final int SPACING = 8192;
    public static final int RADIUS = 1536;
    public static final int GRID_WIDTH = 7001;
    public static final long CAPACITY = (long) GRID_WIDTH * GRID_WIDTH;

    private RegionAllocation() {}

    public static Region forIndex(long index)
    {
        if (index < 0 || index >= CAPACITY)
            throw new IllegalArgumentException("Fresh region allocation exhausted or invalid.");
        int column = (int) (index % GRID_WIDTH);
        // Index 7002 gives column 1 and row 1, so its center is (-8192, -8192). The last index
        // gives column and row 7000, so its center is (28,672,000, 28,672,000).
        int row = (int) (index / GRID_WIDTH);
        return new Region(index,
                signed(column) * SPACING,
                signed(row) * SPACING,
                RADIUS);
    }

    private static int signed(int value)
    {
        // Folds 0, 1, 2, 3, 4 into 0, -1, 1, -2, 2, alternating sides of zero.
        return value % 2 == 0 ? value / 2 : -((value + 1) / 2);
    }

    public record Region(long index, int centerX, int centerZ, int radius)
    {
        public boolean contains(double x, double z)
        {
            // The test is inclusive, and NaN or infinite coordinates are never inside.
            // Neighbouring squares leave a gap of 8192 - 2 × 1536 = 5120 between their edges.
            return Double.isFinite(x) && Double.isFinite(z)
                    && Math.abs(x - centerX) <= radius
                    && Math.abs(z - centerZ) <= radius;
        }

        public Point pullInside(double x, double z, int margin)
        {
            // A negative margin counts as 0, and a margin beyond the radius collapses to the
            // center. With radius 1536 and margin 16, x at center + 2000 becomes center + 1520. A
            // non-finite coordinate goes to the center on that axis.
            int inner = Math.max(0, radius - Math.max(0, margin));
            return new Point(
                    Double.isFinite(x) ? Math.max(centerX - inner, Math.min(centerX + inner, x)) : centerX,
                    Double.isFinite(z) ? Math.max(centerZ - inner, Math.min(centerZ + inner, z)) : centerZ);
        }
    }

    public record Point(double x, double z) {}
}
