/*
 * Keeps recent death ticks and the last rescue tick per player in memory to decide when a rescue
 * is due and how long until another may be used.
 */
package dev.sollevan.round;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** In-memory rules for offering a rescue after repeated deaths. */
public final class RoundRescueRules {
    /**
     * 90 seconds at 20 ticks per second, 1,800 ticks.
     */
    public static final int DEATH_WINDOW_TICKS = 90 * 20;
    public static final int DEATH_THRESHOLD = 3;
    public static final int COOLDOWN_TICKS = 30 * 20;
    public static final int MIN_DISTANCE = 80;

    private final Map<UUID, Deque<Integer>> deaths = new HashMap<>();
    private final Map<UUID, Integer> lastRescue = new HashMap<>();

    /** Returns true when this death reaches the threshold within the window; the count then restarts. */
    public boolean recordDeath(UUID player, int tick) {
        Deque<Integer> recent = deaths.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        while (!recent.isEmpty() && tick - recent.peekFirst() > DEATH_WINDOW_TICKS) recent.removeFirst();
        recent.addLast(tick);
        if (recent.size() < DEATH_THRESHOLD) return false;
        recent.clear();
        return true;
    }

    public int cooldownRemaining(UUID player, int tick) {
        Integer last = lastRescue.get(player);
        // Used at 100 and asked at 400, the cooldown left is 600 - 300 = 300; it never goes below
        // zero.
        return last == null ? 0 : Math.max(0, COOLDOWN_TICKS - (tick - last));
    }

    public void used(UUID player, int tick) {
        lastRescue.put(player, tick);
    }

    public void clear(UUID player) {
        deaths.remove(player);
        lastRescue.remove(player);
    }

    public void clear() {
        deaths.clear();
        lastRescue.clear();
    }
}
