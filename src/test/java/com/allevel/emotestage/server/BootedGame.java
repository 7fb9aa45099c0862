package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A game booted by ExampleGame with the client's catalog advertised; what the server-side tests share. */
public abstract class BootedGame {
    /**
     * Static, so the whole class shares one directory and files written there outlive a single
     * test; TracksTest deletes its file after each test for that reason.
     */
    @TempDir
    protected static Path gameDir;
    protected ExampleGame game;
    protected ServerPlayer dev;
    protected ServerPlayer alex;
    protected final EmoteInfo waving = TestGame.info(ExampleGame.WAVING);
    protected final EmoteInfo bow = TestGame.info(ExampleGame.BOW);
    protected final EmoteInfo dance = TestGame.info(ExampleGame.DANCE);

    @BeforeEach
    void boot() {
        game = ExampleGame.start(gameDir);
        dev = game.local;
        alex = game.other;
        // Twenty-five ticks covers the catalog the client sends 20 ticks after login, so every
        // test starts with Dev's three emotes known to the server.
        game.tick(25);
    }

    @AfterEach
    void end() {
        game.stop();
        // Config values are global and would leak into the next test, so each test's changes go
        // back to their defaults here.
        List.of(StageConfig.COUNTDOWN_TICKS, StageConfig.ACTION_COOLDOWN_SECONDS).forEach(value -> value.set(value.getDefault()));
        // Reset directly to true, since ServerTickTest turns it off and the other tests expect
        // heartbeats.
        StageConfig.ENABLE_ACTIVE_RESYNC.set(true);
    }

    /** The local client (Dev) sends this; the server and the client then tick twice. */
    protected void send(Object message) {
        StageNetwork.sendToServer(message);
        // Tests read the replies right after this, so they must arrive within these two ticks.
        game.tick(2);
    }

    /** Another player's client sends this; then two ticks. */
    protected void send(ServerPlayer sender, Object message) {
        TestGame.fromClient(sender, message);
        game.tick(2);
    }

    /** A player joins near the others, and uploads a catalog when emotes are given. */
    protected ServerPlayer join(String name, double x, EmoteInfo... emotes) {
        // The UUID comes from the name, so a given name has the same id in every game. Only x
        // varies; tests use it to place players in or out of range.
        ServerPlayer player = game.server.join(name, UUID.nameUUIDFromBytes(name.getBytes()), Level.OVERWORLD, x, 64.0D, 0.5D);
        if (emotes.length > 0) upload(player, 1, emotes);
        return player;
    }

    protected void upload(ServerPlayer player, int revision, EmoteInfo... emotes) {
        TestGame.uploadCatalog(player, revision, List.of(emotes));
        // One tick lets the server take in the catalog before the next step.
        game.tick(1);
    }

    /** Dev hosts a lobby with Dev's emote and each guest doing the given emote. */
    protected StagePackets.LobbyStateS2C lobby(EmoteInfo hostEmote, EmoteInfo guestEmote, ServerPlayer... guests) {
        // Every guest gets the same emote; the host's is separate.
        send(new StagePackets.CreateLobbyC2S(hostEmote.id(), Stream.of(guests)
                .map(guest -> new StagePackets.LobbyAssignment(guest.m_20148_(), guestEmote.id())).toList()));
        return last(dev, StagePackets.LobbyStateS2C.class);
    }

    protected void accept(ServerPlayer guest, StagePackets.LobbyStateS2C lobby) {
        send(guest, new StagePackets.RespondLobbyC2S(lobby.lobbyId(), true));
    }

    /** The text of message.emotestage.KEY. */
    protected static String text(String key, Object... args) {
        return Component.m_237110_("message.emotestage." + key, args).getString();
    }

    /** Asserts the last server message this player got. */
    protected static void said(ServerPlayer player, String key, Object... args) {
        List<String> messages = TestGame.messages(player);
        // Throws IndexOutOfBoundsException when the player got no message at all.
        assertEquals(text(key, args), messages.get(messages.size() - 1));
    }

    /** The reason of the last lobby closing this player was told of. */
    protected static String closed(ServerPlayer player) {
        // last gives null when nothing arrived, so this throws NullPointerException if the player
        // was never told of a closing.
        return last(player, StagePackets.LobbyClosedS2C.class).reason().getString();
    }

    /** The reason of the last session stop this player got. */
    protected static String stopped(ServerPlayer player) {
        return last(player, StagePackets.StageStopS2C.class).reason().getString();
    }

    protected long time() {
        // Overworld game time; start and end ticks are checked against it.
        return game.server.m_129880_(Level.OVERWORLD).m_46467_();
    }
}
