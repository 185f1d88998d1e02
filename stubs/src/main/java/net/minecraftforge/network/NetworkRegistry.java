// Stand-in for Forge's NetworkRegistry (written for this project).
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static final String ABSENT = "ABSENT";

    // In-process link: the one local client's connection, and the server player it plays as.
    private static ServerPlayer localPlayer;
    private static Connection localClientConnection;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, networkProtocolVersion.get());
    }

    public static Predicate<String> acceptMissingOr(String version) {
        return remote -> ABSENT.equals(remote) || version.equals(remote);
    }

    // Host side: link (or, with nulls, unlink) the local client.
    public static void setLocalClient(ServerPlayer player, Connection clientConnection) {
        localPlayer = player;
        localClientConnection = clientConnection;
    }

    public static ServerPlayer localPlayer() { return localPlayer; }

    public static Connection localClientConnection() { return localClientConnection; }

    // The server-side connection of the local player, or null.
    public static Connection localServerConnection() {
        return localPlayer == null || localPlayer.f_8906_ == null ? null : localPlayer.f_8906_.f_9742_;
    }
}
