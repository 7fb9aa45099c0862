/*
 * Tests stop requests: a performer ending a solo session, the client cancelling its own emote, and
 * guests or the host leaving a lobby. A stop from the server reaches every viewer. The client must
 * not answer it with a stop of its own, which the test checks through the absence of the refusal
 * message.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class StopTest extends BootedGame {
    @Test
    void stopEndsThePerformersSessionForEveryoneAndStopsTheLocalEmote() {
        // With no countdown, the client plays Dance as soon as the start arrives.
        StageConfig.COUNTDOWN_TICKS.set(0);
        send(new StagePackets.SoloC2S(dance.id()));
        LocalPlayer player = game.client().f_91074_;
        assertEquals(dance.id(), player.getEmote().getData().getUuid());

        // Dev and Alex both get a stop that ends the emote. Dev's client clears its emote and
        // prints the reason with the EmoteStage prefix.
        send(new StagePackets.StopC2S());
        for (ServerPlayer viewer : List.of(dev, alex)) {
            StagePackets.StageStopS2C stop = last(viewer, StagePackets.StageStopS2C.class);
            assertTrue(stop.stopEmote());
            assertEquals(text("session_stopped_by_participant"), stop.reason().getString());
        }
        assertNull(player.getEmote());
        assertTrue(TestGame.chat(player).contains("[EmoteStage] " + text("session_stopped_by_participant")));
        // Stopped by the server, so the client does not send a stop of its own back.
        game.tick(2);
        assertFalse(TestGame.messages(dev).contains(text("no_active_session_or_lobby")));

        // With the session gone, a second stop finds nothing to end.
        send(new StagePackets.StopC2S());
        said(dev, "no_active_session_or_lobby");
    }

    @Test
    void aPerformerCancellingTheEmoteEarlySendsTheStop() {
        StageConfig.COUNTDOWN_TICKS.set(0);
        send(new StagePackets.SoloC2S(waving.id()));
        // Stopping Waving on the client makes it send the stop, and within two ticks the server
        // tells Alex.
        game.client().f_91074_.stopEmote();
        game.tick(2);
        assertEquals(text("session_stopped_by_participant"), stopped(alex));
    }

    @Test
    void aGuestLeavesTheLobbyAndTheHostCancelsIt() {
        StageConfig.ACTION_COOLDOWN_SECONDS.set(0);
        upload(alex, 1, bow);
        ServerPlayer sam = join("Sam", 5.5, bow);
        lobby(bow, bow, alex, sam);
        // A guest's stop leaves the lobby: Alex is told left_lobby and Sam's state drops to two
        // members. Once Sam leaves too, no guests remain.
        send(alex, new StagePackets.StopC2S());
        assertEquals(text("left_lobby"), closed(alex));
        assertEquals(2, last(sam, StagePackets.LobbyStateS2C.class).members().size());
        send(sam, new StagePackets.StopC2S());
        assertEquals(text("no_guests"), closed(dev));

        lobby(bow, bow, alex, sam);
        // The host's stop cancels the lobby for all three members, after which Alex has nothing
        // left to stop.
        send(new StagePackets.StopC2S());
        for (ServerPlayer member : List.of(dev, alex, sam)) {
            assertEquals(text("lobby_cancelled_by_host"), closed(member));
        }
        send(alex, new StagePackets.StopC2S());
        said(alex, "no_active_session_or_lobby");
    }
}
