/*
 * Registers a one-message Forge channel and sends an empty server-to-client signal that makes the
 * client run the round death waypoint cleanup on its main thread. register must run first; until
 * then clearRoundDeathWaypoints silently does nothing.
 */
package dev.sollevan.network;

import dev.sollevan.client.RoundDeathWaypointCleanup;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Lightweight server-to-client signals for round presentation state. */
public final class RoundClientSignals {
    private static final String VERSION = "2";
    /**
     * acceptMissingOr on both sides lets peers without this channel still connect; otherwise only
     * version "2" matches.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sollevan", "round_presentation"),
            () -> VERSION, NetworkRegistry.acceptMissingOr(VERSION),
            NetworkRegistry.acceptMissingOr(VERSION));
    private static boolean registered;

    /** Empty payload telling a connection to drop all current-round death markers. */
    private record ClearRoundDeaths() {}

    private RoundClientSignals() {}

    public static void register() {
        // Repeated calls return early, so message id 0 is added to the channel only once.
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(ClearRoundDeaths.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {})
                .decoder(buffer -> {
                    // The encoder writes nothing, so any readable byte means an unexpected payload
                    // and decoding fails.
                    if (buffer.readableBytes() != 0) {
                        throw new IllegalArgumentException("Unexpected round cleanup payload");
                    }
                    return new ClearRoundDeaths();
                })
                .consumerMainThread((message, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> RoundDeathWaypointCleanup::request))
                .add();
    }

    public static void clearRoundDeathWaypoints(ServerPlayer player) {
        // Skips the send when f_8906_ is null.
        if (!registered || player.f_8906_ == null) {
            return;
        }
        Connection connection = player.f_8906_.f_9742_;
        // Connections whose remote side lacks the channel, which the version check accepts, get no
        // message.
        if (CHANNEL.isRemotePresent(connection)) {
            CHANNEL.sendTo(
                    new ClearRoundDeaths(), connection, NetworkDirection.PLAY_TO_CLIENT);
        }
    }
}
