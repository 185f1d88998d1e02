/*
 * Meant to run once per tick for each player. When the player's chunk shows a steady mismatch
 * between its queued level and whether a player ticket exists, the class waits 20 server ticks. It
 * then calls tracker.m_8002_ with the queued and current levels. The observation fields hold one
 * candidate at a time, and the two sets record chunks already handled for each kind.
 */
package dev.sollevan.round;

import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;

/**
 * Re-runs the tracker update for a player's chunk, at most once per chunk and
 * kind, after its queued level has disagreed with the player ticket for at
 * least 20 ticks.
 */
final class NativeTrackingRecheck {
    /**
     * Neither set is ever cleared here, so the once-only limit lasts as long as this object does.
     */
    private final Set<Long> recheckedChunks = new HashSet<>(), recheckedPriorities = new HashSet<>();
    private Long observedChunk; private Integer observedSince; private ServerPlayer observedPlayer; private int observedQueued, observedViewDistance;

    void tick(ServerPlayer player, ServerLevel world) {
        if (player.m_284548_() != world || !player.m_6084_() || player.m_213877_()
                || world.m_7654_().m_6846_().m_11259_(player.m_20148_()) != player
                || player.f_8906_ == null || player.f_8906_.f_9743_ != player) { resetObservation(); return; }
        long chunk = player.m_146902_().m_45588_();
        DistanceManager distance = world.m_7726_().f_8327_;
        DistanceManager.PlayerTicketTracker tracker = distance.f_140764_;
        ObjectSet<ServerPlayer> sources = distance.f_140760_.get(chunk);
        var tickets = distance.f_140761_.get(chunk); int current = tracker.m_6172_(chunk); int queued = tracker.f_140906_.get(chunk);
        boolean playerTicket = tickets != null && tickets.stream().anyMatch(ticket -> ticket.m_9428_() == TicketType.f_9444_);
        // There are two kinds: a queued level within f_140905_ while a player ticket exists, or a
        // level above it without one. With f_140905_ = 10, a queued level of 12 and no ticket
        // counts as a discrepancy and uses recheckedChunks.
        boolean priority = queued > 0 && queued <= tracker.f_140905_ && playerTicket;
        boolean discrepancy = queued > tracker.f_140905_ && !playerTicket;
        var budget = priority ? recheckedPriorities : recheckedChunks;
        if (sources == null || !sources.contains(player) || current != 0 || (!priority && !discrepancy)
                || tracker.f_140907_.contains(chunk) || distance.f_140769_.contains(chunk)
                || budget.contains(chunk)) { resetObservation(); return; }
        int now = world.m_7654_().m_129921_();
        // Any change of player, chunk, queued level or view distance restarts the 20-tick wait
        // from now.
        if (observedPlayer != player || observedChunk == null || observedChunk.longValue() != chunk
                || observedQueued != queued || observedViewDistance != tracker.f_140905_) {
            observedPlayer = player; observedChunk = chunk; observedSince = now; observedQueued = queued; observedViewDistance = tracker.f_140905_; return;
        }
        // If the observation began at server tick 100, the recheck fires on the first call at 120
        // or later.
        if (now - observedSince.intValue() < 20) return;
        // Resetting after the call means a fresh observation is needed before anything else fires.
        tracker.m_8002_(chunk, queued, current); budget.add(chunk); resetObservation();
    }

    /**
     * observedQueued and observedViewDistance are left as they are; the null chunk alone forces
     * the next call to start over.
     */
    private void resetObservation() { observedChunk = null; observedSince = null; observedPlayer = null; }
}
