/*
 * Computes a shrinking play-area size from elapsed ticks: three fixed stages each cover a window
 * of the battle, given as fractions of totalTicks. Within a window the size moves linearly from
 * the previous target to the stage's own target, and it holds between windows. The constructor
 * fixes every target once. sizeAt, shrinkingStage and nextStage all take their windows from
 * startTick and endTick, so the three agree on where each stage begins and ends.
 */
package dev.sollevan.round;

import java.util.List;
import java.util.OptionalInt;

public final class BorderSchedule {
    public static final double MIN_FINAL_SIZE = 24.0;
    /**
     * Window bounds are fractions of totalTicks and the target is a fraction of initialSize; the
     * last stage's sizeFraction is not used, since its target is finalSize.
     */
    public record Stage(double startFraction, double endFraction, double sizeFraction) {}
    private static final List<Stage> STAGES = List.of(new Stage(0.25, 0.45, 0.70), new Stage(0.55, 0.75, 0.40), new Stage(0.80, 0.95, 0.0));
    private final int totalTicks;
    private final double initialSize;
    private final double finalSize;
    private final double[] targets = new double[STAGES.size()];
    public BorderSchedule(int totalTicks, double initialSize) {
        if (totalTicks < 20) throw new IllegalArgumentException("Battle must last at least one second");
        if (initialSize <= 0 || !Double.isFinite(initialSize)) throw new IllegalArgumentException("Invalid border size");
        this.totalTicks = totalTicks; this.initialSize = initialSize;
        // A fifth of initialSize, rounded, is raised to MIN_FINAL_SIZE but never set above
        // initialSize, so the border never grows: 200 gives 40, 50 gives 24, and 10 gives 10.
        this.finalSize = Math.min(initialSize, Math.max(MIN_FINAL_SIZE, Math.round(initialSize * 0.2)));
        for (int i = 0; i < STAGES.size(); i++) {
            double fraction = STAGES.get(i).sizeFraction();
            // Earlier targets are floored at finalSize: for a size of 50, the 0.40 stage gives 20,
            // which is raised to 24.
            targets[i] = i == STAGES.size() - 1 ? finalSize : Math.max(finalSize, initialSize * fraction);
        }
    }
    public static int stageCount() { return STAGES.size(); }
    public double initialSize() { return initialSize; }
    public double finalSize() { return finalSize; }
    public int totalTicks() { return totalTicks; }
    public int startTick(int stage) { return (int) Math.round(totalTicks * STAGES.get(stage).startFraction()); }
    /**
     * Forcing the end past the start keeps the divisor in sizeAt above zero.
     */
    public int endTick(int stage) { return Math.max(startTick(stage) + 1, (int) Math.round(totalTicks * STAGES.get(stage).endFraction())); }
    public double targetSize(int stage) { return targets[stage]; }
    /**
     * Five percent of the battle, clamped to 20..200 ticks: 6000 ticks gives 200 and 1000 ticks
     * gives 50.
     */
    public int warningTicks() { return Math.max(20, Math.min(200, (int) Math.round(totalTicks * 0.05))); }
    public double sizeAt(int elapsedTicks) {
        int elapsed = Math.max(0, Math.min(totalTicks, elapsedTicks));
        double size = initialSize;
        for (int i = 0; i < STAGES.size(); i++) {
            int start = startTick(i), end = endTick(i);
            if (elapsed <= start) return size;
            double target = targets[i];
            // With 6000 ticks and a size of 200, stage 0 runs from 1500 to 2700, so tick 2100
            // gives 200 + (140 - 200) * 600 / 1200 = 170.
            if (elapsed < end) return size + (target - size) * (elapsed - start) / (end - start);
            size = target;
        }
        return size;
    }
    public OptionalInt shrinkingStage(int elapsedTicks) {
        // The start is inclusive and the end exclusive; unlike sizeAt, this method does not clamp
        // the tick.
        for (int i = 0; i < STAGES.size(); i++) if (elapsedTicks >= startTick(i) && elapsedTicks < endTick(i)) return OptionalInt.of(i);
        return OptionalInt.empty();
    }
    public OptionalInt nextStage(int elapsedTicks) {
        for (int i = 0; i < STAGES.size(); i++) if (elapsedTicks < startTick(i)) return OptionalInt.of(i);
        return OptionalInt.empty();
    }
}
