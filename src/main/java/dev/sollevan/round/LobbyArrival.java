/*
 * Moves one player into the lobby dimension across repeated tick calls, each returning false until
 * the move is finished. The constructor builds a RespawnPreparation over a fixed region around the
 * preferred position. Each tick advances that preparation and waits for a safe position, then
 * moves the player once and waits for the preparation's handoff check. A runtime error during a
 * tick is stored as the failure and closes the preparation, after which tick keeps returning
 * false; after success it keeps returning true.
 */
package dev.sollevan.round;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

/** Drives lobby arrival to its verified handoff without blocking the tick. */
public final class LobbyArrival implements AutoCloseable {
    private final ServerLevel world;
    private final RespawnPreparation preparation;
    /**
     * Bound to the first player passed to tick; a later call with a different player fails the
     * whole arrival.
     */
    private UUID playerId;
    private String failure;
    private boolean completed;
    private boolean closed;

    public LobbyArrival(ServerLevel world, BlockPos preferred) {
        if (!RoundSafety.isLobby(world)) throw new IllegalArgumentException("Lobby arrival must target the owned lobby dimension.");
        this.world = world;
        this.preparation = new RespawnPreparation(world,
                new RegionAllocation.Region(-1L, 0, 0, 43),
                preferred, null, false, world.m_7654_().m_129921_(), candidate -> true);
    }

    /** Returns true only after the player has actually been admitted to the lobby. */
    public boolean tick(ServerPlayer player) {
        // Checked before closed because a successful arrival also closes itself and must keep
        // reporting true.
        if (completed) return true;
        if (closed || failure != null) return false;
        try {
            if (playerId == null) {
                playerId = player.m_20148_();
            }
            if (!playerId.equals(player.m_20148_())) throw new IllegalArgumentException("This arrival belongs to a different player.");
            if (!player.m_6084_() || player.m_9232_()) throw new IllegalStateException("Lobby entry canceled after death or disconnect.");
            if (player.m_5833_() && !world.m_46469_().m_46207_(GameRules.f_46146_)) {
                throw new IllegalStateException("Switch to survival before entering an empty lobby as a spectator.");
            }
            preparation.tick();
            if (preparation.failure() != null) throw new IllegalStateException(preparation.failure());
            if (preparation.safe() == null) return false;
            // The transferred flag makes the move happen on exactly one tick, and only when the
            // landing still revalidates; every later tick skips to the handoff check.
            if (!preparation.transferred()) {
                if (!preparation.revalidateLanding(player)) return false;
                BlockPos destination = preparation.safe();
                player.m_8127_();
                player.m_9213_(player);
                // Teleport once; later ticks wait for the handoff.
                player.m_8999_(world, destination.m_123341_() + 0.5D, destination.m_123342_(), destination.m_123343_() + 0.5D, 180F, 0F);
                if (player.m_284548_() != world) throw new IllegalStateException("Another mod prevented lobby entry.");
                world.m_7726_().m_8385_(player);
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0F;
                player.m_20095_();
                player.f_8906_.m_9829_(new ClientboundInitializeBorderPacket(world.m_6857_()));
                preparation.markTransferred();
                return false;
            }
            if (!preparation.handoffComplete(player, player)) return false;
            completed = true;
            close();
            return true;
        } catch (RuntimeException error) {
            // A null exception message falls back to fixed text, so failure() is non-null whenever
            // the arrival has failed.
            failure = error.getMessage() == null ? "Lobby arrival could not finish safely." : error.getMessage();
            close();
            return false;
        }
    }

    public String failure() { return failure; }

    @Override public void close() {
        // Repeated calls, including the one made by tick on success or failure, close the
        // preparation only once.
        if (closed) return;
        closed = true;
        preparation.close();
    }
}
