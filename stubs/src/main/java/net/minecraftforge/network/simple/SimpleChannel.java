// Stand-in for Forge's SimpleChannel (written for this project).
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;

// Delivers in-process to the one local client linked through NetworkRegistry.setLocalClient; other targets drop.
// As over a real connection, a sent message arrives later: it waits until the host calls deliverQueued().
public class SimpleChannel {
    /**
     * One queue is shared by every channel, so deliverQueued runs all channels' messages in the
     * order they were sent; Forge has no such queue and delivers through the connection.
     */
    private static final Queue<Runnable> IN_FLIGHT = new ArrayDeque<>();
    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /**
     * True for either linked local connection once a player is linked, whatever channels the other
     * side has; Forge checks the channels the remote announced.
     */
    public boolean isRemotePresent(Connection connection) {
        return connection != null && NetworkRegistry.localPlayer() != null
                && (connection == NetworkRegistry.localClientConnection() || connection == NetworkRegistry.localServerConnection());
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        ServerPlayer player = NetworkRegistry.localPlayer();
        if (connection == null || player == null) return;
        if (direction == NetworkDirection.PLAY_TO_CLIENT && connection == NetworkRegistry.localServerConnection()) {
            NetworkEvent.Context context = new NetworkEvent.Context(direction, NetworkRegistry.localClientConnection(), null);
            IN_FLIGHT.add(() -> deliver(message, context));
        } else if (direction == NetworkDirection.PLAY_TO_SERVER && connection == NetworkRegistry.localClientConnection()) {
            NetworkEvent.Context context = new NetworkEvent.Context(direction, NetworkRegistry.localServerConnection(), player);
            IN_FLIGHT.add(() -> deliver(message, context));
        }
    }

    // Host side: hands every message in flight (and any their handlers send) to its receiver.
    public static void deliverQueued() {
        for (Runnable delivery; (delivery = IN_FLIGHT.poll()) != null; ) delivery.run();
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        // Routing goes by message class, and the id from messageBuilder never takes part; Forge
        // writes that id as the packet's discriminator.
        Message<M> kind = (Message<M>) messages.get(message.getClass());
        if (kind == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (kind.direction() != context.getDirection()) return;
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        if (kind.encoder() != null) kind.encoder().accept(message, buffer);
        M received = kind.decoder() == null ? message : kind.decoder().apply(buffer);
        if (kind.consumer() != null) kind.consumer().accept(received, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.messages.put(type, new Message<>(id, direction, encoder, decoder, consumer));
        }
    }
}
