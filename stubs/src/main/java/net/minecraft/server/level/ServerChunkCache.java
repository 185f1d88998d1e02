// Stand-in for Minecraft's ServerChunkCache (written for this project).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final DistanceManager f_8327_ = new DistanceManager(); // distanceManager
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final Map<ServerPlayer, Long> playerChunks = new HashMap<>();
    private final LongSet loadedUntilTick = new LongOpenHashSet();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ChunkGenerator m_8481_() { return generator; } // getGenerator

    int chunkLevel(long chunk) { return f_8327_.getChunkLevel(chunk); }

    public LevelChunk m_7131_(int x, int z) { // getChunkNow: only loaded chunks
        long key = ChunkPos.m_45589_(x, z);
        return chunkLevel(key) <= ChunkLevel.f_286967_ || loadedUntilTick.contains(key) ? level.m_6325_(x, z) : null;
    }

    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) { // getChunk
        if (!load) return m_7131_(x, z);
        // The status argument is ignored, and the chunk counts as loaded only until the next tick
        // clears this set, whereas Minecraft loads or generates the chunk up to the requested
        // status.
        loadedUntilTick.add(ChunkPos.m_45589_(x, z));
        return level.m_6325_(x, z);
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) { // addRegionTicket
        f_8327_.addTicket(pos.m_45588_(), new Ticket<>(type, ChunkLevel.f_286967_ - radius, value));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) { // removeRegionTicket
        f_8327_.removeTicket(pos.m_45588_(), new Ticket<>(type, ChunkLevel.f_286967_ - radius, value));
    }

    public void m_8385_(ServerPlayer player) { // move: keeps the player's chunk registered with the distance manager
        Long before = playerChunks.get(player);
        boolean present = player.m_9236_() == level && !player.m_213877_() && level.m_7654_().m_6846_().m_11314_().contains(player);
        long now = player.m_146902_().m_45588_();
        if (before != null && (!present || before != now)) {
            f_8327_.removePlayer(before, player);
            playerChunks.remove(player);
        }
        if (present && (before == null || before != now)) {
            f_8327_.addPlayer(now, player);
            playerChunks.put(player, now);
        }
    }

    public void tick() {
        loadedUntilTick.clear();
        for (ServerPlayer player : level.m_6907_()) m_8385_(player);
        for (ServerPlayer player : playerChunks.keySet().toArray(new ServerPlayer[0])) m_8385_(player);
        f_8327_.runAllUpdates();
    }
}
