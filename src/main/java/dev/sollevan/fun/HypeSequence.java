package dev.sollevan.fun;

/** Small cooldown and countdown state for /chaos hype. */
public final class HypeSequence {
    /** Twenty seconds. */
    public static final int COOLDOWN_TICKS = 400;

    private long nextAllowedTick = Long.MIN_VALUE;
    private long started;
    private int emitted = -1;
    private boolean running;

    public boolean start(long now) {
        if (running || now < nextAllowedTick) {
            return false;
        }
        started = now;
        nextAllowedTick = now + COOLDOWN_TICKS;
        emitted = -1;
        running = true;
        return true;
    }

    /**
     * Returns 3, 2, 1, 0, or -1 when there is nothing new to show.
     * Cancels the countdown once the lobby stops being idle.
     */
    public int pulse(long now, boolean lobbyIdle) {
        if (!lobbyIdle) {
            running = false;
            return -1;
        }
        if (!running) {
            return -1;
        }
        int step = (int) Math.min(3, Math.max(0, (now - started) / 20));
        if (step <= emitted) {
            return -1;
        }
        emitted = step;
        if (step == 3) {
            running = false;
        }
        return 3 - step;
    }

    public boolean running() {
        return running;
    }

    public int remainingSeconds(long now) {
        return (int) Math.max(0, (nextAllowedTick - now + 19) / 20);
    }
}
