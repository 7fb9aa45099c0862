/*
 * Sets up one Forge SimpleChannel and registers every message on it. Client-to-server requests go
 * to StageService on the server thread, together with the sending player. Server-to-client
 * messages go to ClientPacketHandler, but only on the physical client. Message ids come from a
 * shared counter in registration order, so register() has to run identically on both sides before
 * anything is sent. sendToServer and sendTo are the two send paths, and both routing helpers mark
 * each packet handled whether or not their action ran.
 */
package com.allevel.emotestage.network;

import com.allevel.emotestage.client.ClientPacketHandler;
import com.allevel.emotestage.server.StageService;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StageNetwork {
    /**
     * Both sides accept only this exact string, so a peer with a different value is refused the
     * channel. The value has to change whenever a message layout or the registration order
     * changes, otherwise mismatched peers would connect and misread each other.
     */
    private static final String PROTOCOL = "5";
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("emotestage", "main"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();
    /**
     * Holds the next free message id. It is never reset, so the eight client-to-server messages
     * get ids 0 to 7 and the nine server-to-client messages get 8 to 16, provided register() runs
     * once.
     */
    private static int packetId;

    private StageNetwork() {
    }

    /**
     * The order of the calls below is the wire id order, so inserting or moving one call shifts
     * every later id.
     */
    public static void register() {
        // consumerMainThread runs each handler on the main thread rather than the network thread,
        // so StageService is always called from the server thread.
        CHANNEL.messageBuilder(StagePackets.CatalogChunkC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StagePackets.CatalogChunkC2S::encode)
                .decoder(StagePackets.CatalogChunkC2S::decode)
                .consumerMainThread((message, context) -> withSender(context, player -> StageService.updateCatalog(player, message)))
                .add();
        // This request carries no fields, so the encoder writes nothing and the decoder builds a
        // fresh instance without reading.
        CHANNEL.messageBuilder(StagePackets.RequestStateC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                })
                .decoder(buffer -> new StagePackets.RequestStateC2S())
                .consumerMainThread((message, context) -> withSender(context, StageService::sendState))
                .add();
        // The sender is the requester, and the player whose catalog is wanted comes from playerId.
        CHANNEL.messageBuilder(StagePackets.RequestPlayerCatalogC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StagePackets.RequestPlayerCatalogC2S::encode)
                .decoder(StagePackets.RequestPlayerCatalogC2S::decode)
                .consumerMainThread((message, context) -> withSender(context, player ->
                        StageService.sendCatalog(player, message.playerId())))
                .add();
        // The sender becomes the host, and the chosen emote and invitee list come from the
        // message.
        CHANNEL.messageBuilder(StagePackets.CreateLobbyC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StagePackets.CreateLobbyC2S::encode)
                .decoder(StagePackets.CreateLobbyC2S::decode)
                .consumerMainThread((message, context) -> withSender(context, player ->
                        StageService.createLobby(player, message.hostEmoteId(), message.invitees())))
                .add();
        CHANNEL.messageBuilder(StagePackets.RespondLobbyC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StagePackets.RespondLobbyC2S::encode)
                .decoder(StagePackets.RespondLobbyC2S::decode)
                .consumerMainThread((message, context) -> withSender(context, player ->
                        StageService.respondToLobby(player, message.lobbyId(), message.accepted())))
                .add();
        CHANNEL.messageBuilder(StagePackets.StartLobbyC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StagePackets.StartLobbyC2S::encode)
                .decoder(StagePackets.StartLobbyC2S::decode)
                .consumerMainThread((message, context) -> withSender(context, player ->
                        StageService.startLobby(player, message.lobbyId())))
                .add();
        CHANNEL.messageBuilder(StagePackets.SoloC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StagePackets.SoloC2S::encode)
                .decoder(StagePackets.SoloC2S::decode)
                .consumerMainThread((message, context) -> withSender(context, player ->
                        StageService.startSolo(player, message.emoteId())))
                .add();
        // Stop is empty on the wire, just like the state request.
        CHANNEL.messageBuilder(StagePackets.StopC2S.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                })
                .decoder(buffer -> new StagePackets.StopC2S())
                .consumerMainThread((message, context) -> withSender(context, StageService::stopByPlayer))
                .add();

        // From here on, every message travels to the client and is handed through client() to the
        // matching ClientPacketHandler.handle overload.
        CHANNEL.messageBuilder(StagePackets.PlayersS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.PlayersS2C::encode)
                .decoder(StagePackets.PlayersS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.PlayerCatalogChunkS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.PlayerCatalogChunkS2C::encode)
                .decoder(StagePackets.PlayerCatalogChunkS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.LobbyStateS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.LobbyStateS2C::encode)
                .decoder(StagePackets.LobbyStateS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.LobbyClosedS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.LobbyClosedS2C::encode)
                .decoder(StagePackets.LobbyClosedS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.StageStartS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.StageStartS2C::encode)
                .decoder(StagePackets.StageStartS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.StageSyncS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.StageSyncS2C::encode)
                .decoder(StagePackets.StageSyncS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.StageStopS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.StageStopS2C::encode)
                .decoder(StagePackets.StageStopS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.MessageS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.MessageS2C::encode)
                .decoder(StagePackets.MessageS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
        CHANNEL.messageBuilder(StagePackets.TracksS2C.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StagePackets.TracksS2C::encode)
                .decoder(StagePackets.TracksS2C::decode)
                .consumerMainThread((message, context) -> client(context, () -> ClientPacketHandler.handle(message)))
                .add();
    }

    /**
     * Sends from the client to the connected server over this channel.
     */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * PacketDistributor.PLAYER delivers the message only to this one player's connection.
     */
    public static void sendTo(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    private static void withSender(Supplier<NetworkEvent.Context> supplier, Consumer<ServerPlayer> action) {
        NetworkEvent.Context context = supplier.get();
        // getSender is set only for packets received on the server, so when it is null the action
        // is skipped.
        if (context.getSender() != null) {
            action.accept(context.getSender());
        }
        // The packet is marked handled even when the action was skipped.
        context.setPacketHandled(true);
    }

    private static void client(Supplier<NetworkEvent.Context> supplier, Runnable action) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the action only on the physical client, and the supplier-of-runnable
        // wrapping keeps the client-only handler code from being touched on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> action.run());
        // The packet is marked handled on both dists, including when nothing ran.
        context.setPacketHandled(true);
    }
}
