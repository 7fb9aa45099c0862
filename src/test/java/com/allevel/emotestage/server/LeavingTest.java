/*
 * Checks how disconnects and server shutdown end sessions and lobbies, reading the reason text
 * from the last stop or close packet each player got. Players are removed with game.server.leave,
 * and a tick mostly lets the server react before the checks.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.client.ClientPacketHandler;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class LeavingTest extends BootedGame {
    private static List<String> names(StagePackets.PlayersS2C list) {
        return list.players().stream().map(StagePackets.PlayerSummary::playerName).toList();
    }

    @Test
    void aPerformerLoggingOutEndsTheSessionAndTheOthersAreTold() {
        upload(alex, 1, bow);
        accept(alex, lobby(waving, bow, alex));
        send(new StagePackets.StartLobbyC2S(last(dev, StagePackets.LobbyStateS2C.class).lobbyId()));

        // Alex leaving mid-session stops it for Dev, ending the emote. The player list, both on
        // the server and in the client handler, shrinks to Dev alone.
        game.server.leave(alex);
        game.tick(1);
        StagePackets.StageStopS2C stop = last(dev, StagePackets.StageStopS2C.class);
        assertTrue(stop.stopEmote());
        assertEquals(text("session_participant_disconnected"), stop.reason().getString());
        assertEquals(List.of("Dev"), names(last(dev, StagePackets.PlayersS2C.class)));
        assertEquals(1, ClientPacketHandler.players().size());
    }

    @Test
    void aGuestOrHostLoggingOutUpdatesTheLobby() {
        StageConfig.ACTION_COOLDOWN_SECONDS.set(0);
        upload(alex, 1, bow);
        ServerPlayer sam = join("Sam", 5.5, bow);
        ServerPlayer kai = join("Kai", 6.5, bow);
        // With two guests, losing Alex keeps the lobby at two members and tells the host. Losing
        // Sam as well leaves no guests and closes it.
        lobby(bow, bow, alex, sam);
        game.server.leave(alex);
        game.tick(1);
        said(dev, "member_left_server", "Alex");
        assertEquals(2, last(sam, StagePackets.LobbyStateS2C.class).members().size());
        game.server.leave(sam);
        game.tick(1);
        assertEquals(text("no_guests"), closed(dev));

        // When the host leaves, Kai's lobby closes without a tick, and Kai's player list holds
        // only Kai.
        lobby(bow, bow, kai);
        game.server.leave(dev);
        assertEquals(text("host_disconnected"), closed(kai));
        assertEquals(List.of("Kai"), names(last(kai, StagePackets.PlayersS2C.class)));
    }

    @Test
    void theServerStoppingEndsSessionsAndLobbies() {
        upload(alex, 1, bow);
        ServerPlayer sam = join("Sam", 5.5, bow);
        // Alex's solo session and Dev's lobby with Sam are both open when the server stops. Each
        // viewer gets server_stopping as a stop reason, and each lobby member gets it as a close
        // reason.
        send(alex, new StagePackets.SoloC2S(bow.id()));
        lobby(bow, bow, sam);
        game.server.stop();
        for (ServerPlayer viewer : List.of(alex, dev, sam)) {
            assertEquals(text("server_stopping"), stopped(viewer));
        }
        for (ServerPlayer member : List.of(dev, sam)) {
            assertEquals(text("server_stopping"), closed(member));
        }
    }
}
