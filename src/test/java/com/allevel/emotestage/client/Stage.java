package com.allevel.emotestage.client;

import static com.allevel.emotestage.TestGame.last;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.level.ServerPlayer;

/** Helpers for the client stage tests: what players do, and what the local client holds. */
final class Stage {
    /** The player's client sends this message to the server (the local client or another player's). */
    static void send(ExampleGame game, ServerPlayer from, Object message) {
        // The local player goes through the client's real send path. Other players' messages are
        // handed straight to the server.
        if (from == game.local) StageNetwork.sendToServer(message);
        else TestGame.fromClient(from, message);
    }

    /** The host invites the guest, the guest accepts, the host starts; the session's start has been handled. */
    static void group(ExampleGame game, ServerPlayer host, KeyframeAnimation hostEmote, ServerPlayer guest, KeyframeAnimation guestEmote) {
        send(game, host, new StagePackets.CreateLobbyC2S(hostEmote.getUuid(),
                List.of(new StagePackets.LobbyAssignment(guest.m_20148_(), guestEmote.getUuid()))));
        // One tick after each step lets the server handle it before the next step, which needs its
        // result (the lobby id).
        game.tick(1);
        var lobby = last(host, StagePackets.LobbyStateS2C.class).lobbyId();
        send(game, guest, new StagePackets.RespondLobbyC2S(lobby, true));
        game.tick(1);
        send(game, host, new StagePackets.StartLobbyC2S(lobby));
        game.tick(1);
    }

    static void tickUntil(ExampleGame game, BooleanSupplier done) {
        // The condition is checked before each tick, so a condition that is already true costs no
        // tick. The loop gives up after about 400 ticks.
        for (int ticks = 0; !done.getAsBoolean(); ticks++) {
            if (ticks > 400) throw new AssertionError("Timed out");
            game.tick(1);
        }
    }

    static long time(ExampleGame game) { return game.client().f_91073_.m_46467_(); }

    static AbstractClientPlayer player(ExampleGame game, ServerPlayer player) {
        return (AbstractClientPlayer) game.client().f_91073_.m_46003_(player.m_20148_());
    }

    static List<FollowingSound> sounds(ExampleGame game) {
        return game.client().m_91106_().playing().stream().map(FollowingSound.class::cast).toList();
    }

    static List<String> soundIds(ExampleGame game) {
        return sounds(game).stream().map(sound -> sound.getLocation().toString()).toList();
    }

    /** Imports a copy of the mod's demo .ogg into the local music library and assigns it to the emote. */
    static String assignLocalTrack(Path dir, KeyframeAnimation emote) throws Exception {
        // A new temp name for each call, so repeated imports in one directory do not overwrite
        // each other.
        Path ogg = Files.createTempFile(dir, "song", ".ogg");
        try (var demo = Stage.class.getResourceAsStream("/assets/emotestage/sounds/music/demo.ogg")) {
            Files.write(ogg, demo.readAllBytes());
        }
        String id = ClientMusicLibrary.importOgg(ogg).track().id();
        ClientMusicLibrary.assign(emote.getUuid(), id);
        // In the same form as the ids that soundIds() returns, so tests can compare the two
        // directly.
        return ClientMusicLibrary.NAMESPACE + ":track." + id;
    }

    private Stage() {}
}
