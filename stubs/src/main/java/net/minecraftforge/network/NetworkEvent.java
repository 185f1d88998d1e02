// Stand-in for Forge's NetworkEvent (written for this project).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final Connection manager;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, Connection manager, ServerPlayer sender) {
            this.direction = direction;
            this.manager = manager;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        public Connection getNetworkManager() { return manager; }

        public ServerPlayer getSender() { return sender; }

        // Delivery already happens on the calling (main) thread.
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Forge hands the work to the main thread's executor; here it runs at once, so an
            // exception propagates straight to the caller.
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
