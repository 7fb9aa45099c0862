// Stand-in for Forge 47's SimpleChannel, not the real class: every message goes through its encoder into a
// FriendlyByteBuf (after its id) and back through its decoder, then to its consumer on the receiving side's
// main thread: the server's task queue, or the local client's. A message to another player is kept for that
// player (ServerPlayer.received); the host can also hand the server a message from any player.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, MessageBuilder<?>> byId = new HashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /**
     * Reaches the server only when this game runs its own integrated server, calling it directly;
     * Forge's channel sends the message over the client's connection to any server, remote
     * included.
     */
    public void sendToServer(Object message) {
        Minecraft client = Minecraft.m_91087_();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || client.f_91074_ == null || server == null) return;
        receiveFromClient(server.m_6846_().m_11259_(client.f_91074_.m_20148_()), message);
    }

    /** Host: the server receives a message from this player's client. */
    public void receiveFromClient(ServerPlayer sender, Object message) {
        Delivery delivery = transmit(message, NetworkDirection.PLAY_TO_SERVER);
        sender.f_8924_.execute(() -> delivery.deliver(new NetworkEvent.Context(sender)));
    }

    /**
     * Only a player whose client is this game gets the consumer run; other players' messages are
     * just stored, where Forge sends them over each player's connection.
     */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        Delivery delivery = transmit(message, NetworkDirection.PLAY_TO_CLIENT);
        ServerPlayer player = target.player();
        player.received().add(delivery.message());
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.f_91074_ != null && client.f_91074_.m_20148_().equals(player.m_20148_())) {
            client.execute(() -> delivery.deliver(new NetworkEvent.Context(null)));
        }
    }

    /** Host: how many messages are registered. */
    public int messageCount() { return byId.size(); }

    private Delivery transmit(Object message, NetworkDirection direction) {
        MessageBuilder<?> registration = byType.get(message.getClass());
        if (registration == null) throw new IllegalArgumentException("Unregistered message on " + name + ": " + message.getClass());
        if (registration.direction != direction) throw new IllegalArgumentException(message.getClass() + " is not a " + direction + " message");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(registration.id);
        registration.encode(message, buffer);
        MessageBuilder<?> decoder = byId.get(buffer.m_130242_());
        Object decoded = decoder.decoder.apply(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " was larger than expected: " + buffer.readableBytes() + " bytes extra");
        }
        return new Delivery(decoder, decoded);
    }

    private record Delivery(MessageBuilder<?> registration, Object message) {
        void deliver(NetworkEvent.Context context) {
            registration.consume(message, context);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) {
            encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) {
            decoder = value;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            consumer = value;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id)) throw new IllegalStateException("Message id " + id + " is already registered on " + channel.name);
            channel.byId.put(id, this);
            channel.byType.put(type, this);
        }

        private void encode(Object message, FriendlyByteBuf buffer) {
            encoder.accept(type.cast(message), buffer);
        }

        private void consume(Object message, NetworkEvent.Context context) {
            consumer.accept(type.cast(message), () -> context);
        }
    }
}
