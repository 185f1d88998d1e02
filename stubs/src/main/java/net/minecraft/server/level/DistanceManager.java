// Stand-in for Minecraft's DistanceManager (written for this project): chunk tickets, players per chunk and the levels they give.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.concurrent.Executor;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import net.minecraft.util.SortedArraySet;
import net.minecraft.util.thread.StrictQueue;
import net.minecraft.world.level.ChunkPos;

public class DistanceManager {
    private static final int PLAYER_TICKET_LEVEL = ChunkLevel.m_287154_(FullChunkStatus.ENTITY_TICKING);
    public final Long2ObjectMap<ObjectSet<ServerPlayer>> f_140760_ = new Long2ObjectOpenHashMap<>(); // playersPerChunk
    public final Long2ObjectOpenHashMap<SortedArraySet<Ticket<?>>> f_140761_ = new Long2ObjectOpenHashMap<>(); // tickets
    public final PlayerTicketTracker f_140764_ = new PlayerTicketTracker(); // playerTicketManager
    public final ChunkTaskPriorityQueueSorter f_140766_ = new ChunkTaskPriorityQueueSorter(); // ticketThrottler
    public final LongSet f_140769_ = new LongOpenHashSet(); // ticketsToRelease
    private final Deque<Runnable> mainThreadTasks = new ArrayDeque<>();
    public final Executor f_140770_ = mainThreadTasks::add; // mainThreadExecutor
    private final Long2IntMap levels = new Long2IntOpenHashMap();
    private boolean levelsDirty;

    public DistanceManager() { levels.defaultReturnValue(ChunkLevel.f_286967_ + 1); }

    public void addTicket(long chunk, Ticket<?> ticket) {
        if (f_140761_.computeIfAbsent(chunk, key -> new SortedArraySet<>(Comparator.<Ticket<?>>naturalOrder())).add(ticket))
            levelsDirty = true;
    }

    public void removeTicket(long chunk, Ticket<?> ticket) {
        SortedArraySet<Ticket<?>> tickets = f_140761_.get(chunk);
        if (tickets == null || !tickets.remove(ticket)) return;
        if (tickets.isEmpty()) f_140761_.remove(chunk);
        levelsDirty = true;
    }

    // The level of a chunk: its strongest ticket, or a nearby ticket weakened by one per chunk of distance.
    public int getChunkLevel(long chunk) {
        // Levels are rebuilt from scratch over every ticket whenever any ticket changed, whereas
        // Minecraft propagates ticket levels incrementally.
        if (levelsDirty) {
            levels.clear();
            for (Long2ObjectMap.Entry<SortedArraySet<Ticket<?>>> entry : f_140761_.long2ObjectEntrySet()) {
                int level = entry.getValue().iterator().next().m_9433_();
                ChunkPos centre = new ChunkPos(entry.getLongKey());
                int reach = ChunkLevel.f_286967_ - level;
                for (int dx = -reach; dx <= reach; dx++)
                    for (int dz = -reach; dz <= reach; dz++) {
                        long at = ChunkPos.m_45589_(centre.f_45578_ + dx, centre.f_45579_ + dz);
                        int value = level + Math.max(Math.abs(dx), Math.abs(dz));
                        if (value < levels.get(at)) levels.put(at, value);
                    }
            }
            levelsDirty = false;
        }
        return levels.get(chunk);
    }

    public void addPlayer(long chunk, ServerPlayer player) {
        f_140760_.computeIfAbsent(chunk, key -> new ObjectOpenHashSet<>()).add(player);
        f_140764_.around(chunk);
    }

    public void removePlayer(long chunk, ServerPlayer player) {
        ObjectSet<ServerPlayer> players = f_140760_.get(chunk);
        if (players == null) return;
        players.remove(player);
        if (players.isEmpty()) f_140760_.remove(chunk);
        f_140764_.around(chunk);
    }

    // Queues changed player-ticket levels through the throttler, then runs the throttler and main-thread tasks.
    public void runAllUpdates() {
        PlayerTicketTracker tracker = f_140764_;
        for (long chunk : tracker.f_140907_.toLongArray()) {
            int level = tracker.m_6172_(chunk);
            if (tracker.f_140906_.get(chunk) == level) continue;
            f_140766_.f_140552_.m_6937_(new StrictQueue.IntRunnable(level, () -> {
                Ticket<ChunkPos> ticket = new Ticket<>(TicketType.f_9444_, PLAYER_TICKET_LEVEL, new ChunkPos(chunk));
                if (level <= tracker.f_140905_) {
                    addTicket(chunk, ticket);
                    tracker.f_140906_.put(chunk, level);
                } else {
                    removeTicket(chunk, ticket);
                    tracker.f_140906_.remove(chunk);
                }
            }));
        }
        tracker.f_140907_.clear();
        // Throttled tasks and then main-thread tasks all run synchronously inside this call, in
        // the order they were queued, whereas Minecraft's throttler orders tasks by level and
        // processes them asynchronously.
        f_140766_.f_140552_.runAll();
        Runnable task;
        while ((task = mainThreadTasks.poll()) != null) task.run();
    }

    public class PlayerTicketTracker {
        public int f_140905_ = 10; // viewDistance
        public final Long2IntMap f_140906_ = new Long2IntOpenHashMap(); // queueLevels: level last passed through the throttler
        public final LongSet f_140907_ = new LongOpenHashSet(); // toUpdate

        PlayerTicketTracker() { f_140906_.defaultReturnValue(f_140905_ + 2); }

        public int m_6172_(long chunk) { // getLevel: chunk distance to the nearest player, capped past the view distance
            ChunkPos pos = new ChunkPos(chunk);
            int best = f_140905_ + 1;
            for (long source : f_140760_.keySet()) {
                ChunkPos other = new ChunkPos(source);
                best = Math.min(best, Math.max(Math.abs(other.f_45578_ - pos.f_45578_), Math.abs(other.f_45579_ - pos.f_45579_)));
            }
            return best;
        }

        /**
         * Both level arguments are ignored and the chunk is only marked, so its level is
         * recomputed from player positions in runAllUpdates, whereas Minecraft acts on the new
         * level passed in.
         */
        public void m_8002_(long chunk, int oldLevel, int newLevel) { f_140907_.add(chunk); } // onLevelChange

        void around(long chunk) {
            ChunkPos centre = new ChunkPos(chunk);
            int reach = f_140905_ + 1;
            for (int dx = -reach; dx <= reach; dx++)
                for (int dz = -reach; dz <= reach; dz++)
                    f_140907_.add(ChunkPos.m_45589_(centre.f_45578_ + dx, centre.f_45579_ + dz));
        }
    }
}
