/*
 * Gates a player on chunk ticket state, and ready is meant to be polled. It returns false until
 * the player and the loading source share one chunk and the distance manager shows no pending work
 * for that chunk. It also waits until a task posted through the distance manager's queues has run
 * back on distance.f_140770_. The tracked identity, the observed queued level and view distance,
 * and the pending acknowledgment carry over between calls. generation ties each posted task to the
 * state that posted it; rearm resets everything, and close ends it for good.
 */
package dev.sollevan.round;

import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.StrictQueue;

/**
 * Waits until the player's chunk has passed through the distance manager's
 * ticket throttler before reporting ready. Generation advances when the
 * tracked identity or the tracker baseline changes, so a stale acknowledgment
 * is ignored.
 */
final class NativeTrackingFence implements AutoCloseable {
    private ServerPlayer recipient, source;
    private ServerLevel world;
    private Long chunk;
    private int generation;
    /**
     * These two fields are set and cleared together, so observedViewDistance is non-null whenever
     * observedQueued is.
     */
    private Integer observedQueued, observedViewDistance;
    private CompletableFuture<Void> acknowledgment;
    private boolean closed;

    boolean ready(ServerPlayer player, ServerLevel level, ServerPlayer loadingSource) {
        if (closed) return false;
        if (!current(player, level) || !current(loadingSource, level)
                || !player.m_146902_().equals(loadingSource.m_146902_())) {
            invalidate();
            return false;
        }
        // This long key is what the distance manager's maps are looked up by below.
        long target = player.m_146902_().m_45588_();
        if (recipient != player || source != loadingSource || world != level
                || chunk == null || chunk.longValue() != target) {
            invalidate();
            recipient = player; source = loadingSource; world = level; chunk = target;
        }
        DistanceManager distance = level.m_7726_().f_8327_;
        DistanceManager.PlayerTicketTracker tracker = distance.f_140764_;
        ObjectSet<ServerPlayer> sources = distance.f_140760_.get(target);
        // Failing these checks drops only the acknowledgment; the tracked identity is kept, so a
        // later call can resume from it.
        if (sources == null || !sources.contains(loadingSource) || tracker.m_6172_(target) != 0
                || tracker.f_140907_.contains(target) || distance.f_140769_.contains(target)) {
            invalidateAcknowledgment();
            return false;
        }
        int queued = tracker.f_140906_.get(target);
        if (observedQueued == null || observedQueued.intValue() != queued
                || observedViewDistance.intValue() != tracker.f_140905_) {
            // A changed queued level or view distance restarts the wait.
            invalidateAcknowledgment();
            observedQueued = queued; observedViewDistance = tracker.f_140905_;
        }
        if (acknowledgment == null) {
            // The generation is captured now; invalidateAcknowledgment increments it, so a task
            // that runs after any reset leaves pending uncompleted.
            CompletableFuture<Void> pending = new CompletableFuture<>(); acknowledgment = pending; int requestedGeneration = generation;
            distance.f_140766_.f_140552_.m_6937_(new StrictQueue.IntRunnable(3, () -> {
                try {
                    distance.f_140770_.execute(() -> { if (!closed && generation == requestedGeneration) pending.complete(null); });
                } catch (RuntimeException error) { pending.completeExceptionally(error); }
            }));
            return false;
        }
        if (!acknowledgment.isDone()) return false;
        // Rethrows a failure from the posted task, wrapped in a CompletionException.
        acknowledgment.getNow(null);
        // The call is ready only once the queued level read after the acknowledgment is zero;
        // otherwise later calls keep rechecking the same completed acknowledgment.
        return tracker.f_140906_.get(target) == 0;
    }

    private static boolean current(ServerPlayer player, ServerLevel world) {
        // Requires a live player in this world whose lookup by m_20148_ returns this same instance
        // and whose f_8906_ refers back to it.
        return player != null && player.m_284548_() == world && player.m_6084_() && !player.m_213877_()
                && world.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player
                && player.f_8906_ != null && player.f_8906_.f_9743_ == player;
    }

    private void invalidateAcknowledgment() {
        generation++;
        if (acknowledgment != null) acknowledgment.cancel(false);
        acknowledgment = null;
    }

    private void invalidate() {
        invalidateAcknowledgment();
        recipient = null; source = null; world = null; chunk = null; observedQueued = null; observedViewDistance = null;
    }

    void rearm() { if (!closed) invalidate(); }

    @Override public void close() {
        if (closed) return;
        // After close, ready returns false on every call and posted tasks no longer complete their
        // futures.
        closed = true; invalidate();
    }
}
