/*
 * Decides whether a player currently holds a landing position, running the player identity checks
 * before any chunk checks. The player must be the instance registered under its UUID, and its
 * connection field must point back to it. Any failed check returns false immediately.
 */
package dev.sollevan.round;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Checks that a connected, living player stands in the landing chunk, that the
 * chunk is held entity-ticking by a player ticket, and that the neighbouring
 * chunks around the landing are loaded.
 */
public final class PlayerChunkOwnership
{
    private PlayerChunkOwnership() {}

    public static boolean ownsLanding(ServerPlayer player, ServerLevel world, BlockPos landing)
    {
        if (player.m_284548_() != world || !player.m_6084_() || player.m_213877_()
                || world.m_7654_().m_6846_().m_11259_(player.m_20148_()) != player
                || player.f_8906_ == null || player.f_8906_.f_9743_ != player)
            return false;

        // Lower ticket levels load more strongly, so the later <= test accepts any player ticket
        // at least as strong as entity-ticking.
        int requiredLevel = ChunkLevel.m_287154_(FullChunkStatus.ENTITY_TICKING);
        var center = new ChunkPos(landing);
        if (!center.equals(player.m_146902_()))
            return false;
        var serverChunkCache = world.m_7726_();
        var distanceManager = serverChunkCache.f_8327_;
        // Tickets are keyed by the packed chunk long, and a null set means the chunk has no
        // tickets at all.
        var tickets = distanceManager.f_140761_.get(center.m_45588_());
        if (tickets == null
                || tickets.stream().noneMatch(ticket -> ticket.m_9428_() == TicketType.f_9444_
                        && ticket.m_9433_() <= requiredLevel))
            return false;
        if (!world.m_143340_(player.m_20183_()))
            return false;

        // These are one-block diagonal offsets, not whole-chunk offsets. A landing at local (8, 8)
        // tests only its own chunk. A landing at block x = 16 reaches x = 15, which is the
        // previous chunk.
        for (int x : new int[] { -1, 1 })
        {
            for (int z : new int[] { -1, 1 })
            {
                var pos = landing.m_7918_(x, 0, z);
                var neighbor = new ChunkPos(pos);
                if (world.m_7726_().m_7131_(neighbor.f_45578_, neighbor.f_45579_) == null)
                    return false;
            }
        }
        return true;
    }
}
