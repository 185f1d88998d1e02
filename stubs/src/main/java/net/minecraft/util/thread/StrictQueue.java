// Stand-in for Minecraft's StrictQueue (written for this project). Only its prioritised task type is used.
package net.minecraft.util.thread;

public interface StrictQueue<T, F> {
    final class IntRunnable implements Runnable {
        private final Runnable task;

        public IntRunnable(int priority, Runnable task) {
            this.task = task;
        }

        public void run() { task.run(); }
    }
}
