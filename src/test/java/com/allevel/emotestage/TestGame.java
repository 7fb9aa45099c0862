package com.allevel.emotestage;

import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkRegistry;

/** Test helpers: what a player would do or read, on a game booted by ExampleGame. */
public final class TestGame {
    /** The server receives a message from this player's client (a player other than the local one). */
    public static void fromClient(ServerPlayer sender, Object message) {
        // The message goes straight to the channel's server side with sender as its source, so
        // players without a client of their own can still send.
        NetworkRegistry.channel(new ResourceLocation("emotestage", "main")).receiveFromClient(sender, message);
    }

    /** This player's client uploads its catalog in one chunk. */
    public static void uploadCatalog(ServerPlayer sender, int revision, List<EmoteInfo> emotes) {
        // The message is chunk 0 of 1, so the whole list goes in a single chunk however long it
        // is.
        fromClient(sender, new StagePackets.CatalogChunkC2S(revision, 0, 1, emotes));
    }

    /** The widget on the open screen whose label starts with this text. */
    public static AbstractWidget widget(Minecraft client, String labelStart) {
        // The first match wins, so a short prefix such as "Alex" also matches "Alex (12 emotes)".
        // With no match, the error lists every label on screen.
        return client.screen().widgets().stream()
                .filter(widget -> widget.getMessage().getString().startsWith(labelStart))
                .findFirst().orElseThrow(() -> new AssertionError("No widget '" + labelStart + "' on " + labels(client)));
    }

    /** Clicks the button on the open screen whose label starts with this text; false when it is inactive. */
    public static boolean press(Minecraft client, String labelStart) {
        // This throws ClassCastException if the matching widget is not a Button.
        return ((Button) widget(client, labelStart)).press();
    }

    /** The last message of this type the player received, or null. */
    public static <T> T last(ServerPlayer player, Class<T> type) {
        List<T> received = player.received(type);
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    public static List<String> labels(Minecraft client) {
        return client.screen().widgets().stream().map(widget -> widget.getMessage().getString()).toList();
    }

    public static List<String> chat(Player player) {
        return player.chat().stream().map(Component::getString).toList();
    }

    public static List<String> actionBar(Player player) {
        return player.actionBar().stream().map(Component::getString).toList();
    }

    /** The texts of the server messages (MessageS2C) this player received. */
    public static List<String> messages(ServerPlayer player) {
        return player.received(StagePackets.MessageS2C.class).stream().map(message -> message.message().getString()).toList();
    }

    public static EmoteInfo info(dev.kosmx.playerAnim.core.data.KeyframeAnimation animation) {
        // It uses the client's own conversion, so test catalogs carry the same data a client
        // upload would.
        return com.allevel.emotestage.client.ClientCatalog.infoOf(animation);
    }

    private TestGame() {}
}
