// Stand-in for Minecraft's ChunkTaskPriorityQueueSorter (written for this project): the ticket throttler.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.thread.StrictQueue;

public class ChunkTaskPriorityQueueSorter {
    public final Mailbox f_140552_ = new Mailbox(); // mailbox

    // Tasks told to the mailbox run when the distance manager next runs its updates.
    public static final class Mailbox {
        private final Deque<Runnable> queue = new ArrayDeque<>();

        public void m_6937_(StrictQueue.IntRunnable task) { queue.add(task); } // tell

        void runAll() {
            Runnable task;
            while ((task = queue.poll()) != null) task.run();
        }
    }
}
