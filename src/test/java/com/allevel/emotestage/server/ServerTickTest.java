/*
 * Covers what the server does on its ticks. It adds and drops viewers of a session as they cross
 * the tracking radius, sends StageSyncS2C heartbeats every 40 ticks while active resync is on, and
 * cancels a lobby once its invite has expired.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ServerTickTest extends BootedGame {
    @Test
    void viewersComeAndGoWithTheTrackingRadiusAndGetHeartbeats() {
        // Sam joins at x 200.5, out of range, so Sam gets no start; Dev has one heartbeat right
        // after the start.
        ServerPlayer sam = join("Sam", 200.5);
        send(new StagePackets.SoloC2S(dance.id()));
        StagePackets.StageStartS2C start = last(alex, StagePackets.StageStartS2C.class);
        assertNull(last(sam, StagePackets.StageStartS2C.class));
        List<Long> beats = dev.received(StagePackets.StageSyncS2C.class).stream().map(StagePackets.StageSyncS2C::serverGameTick).toList();
        assertEquals(1, beats.size());

        // Over 40 ticks, Sam moves in to 50.5 and Alex out to 150.5. Sam becomes a viewer, and
        // Alex gets a stop for the session that leaves Alex's emote alone.
        sam.setPos(50.5, 64, 0.5);
        alex.setPos(150.5, 64, 0.5);
        game.tick(40);
        assertEquals(start.sessionId(), last(sam, StagePackets.StageStartS2C.class).sessionId());
        StagePackets.StageStopS2C stop = last(alex, StagePackets.StageStopS2C.class);
        assertEquals(start.sessionId(), stop.sessionId());
        assertFalse(stop.stopEmote());

        // After 120 ticks in all, Dev has beats at the first tick plus 0, 40, 80 and 120. Sam,
        // added after the first beat, has three, and Alex, gone before the second, keeps one.
        game.tick(80);
        long first = beats.get(0);
        assertEquals(List.of(first, first + 40, first + 80, first + 120),
                dev.received(StagePackets.StageSyncS2C.class).stream().map(StagePackets.StageSyncS2C::serverGameTick).toList());
        assertEquals(3, sam.received(StagePackets.StageSyncS2C.class).size());
        assertEquals(1, alex.received(StagePackets.StageSyncS2C.class).size());
    }

    @Test
    void noHeartbeatsWithoutActiveResync() {
        // With resync off, the start says so and no heartbeat is sent in 100 ticks.
        StageConfig.ENABLE_ACTIVE_RESYNC.set(false);
        send(new StagePackets.SoloC2S(dance.id()));
        game.tick(100);
        assertFalse(last(dev, StagePackets.StageStartS2C.class).activeResync());
        assertEquals(0, dev.received(StagePackets.StageSyncS2C.class).size());
    }

    @Test
    void anExpiredInviteCannotBeAnsweredAndTheLobbyIsCancelled() {
        upload(alex, 1, bow);
        StagePackets.LobbyStateS2C lobby = lobby(bow, bow, alex);
        // The invite expires in about 30 seconds, within a tolerance of one second. Moving the
        // clock on 31 seconds makes Alex's accept find no valid invite and closes the lobby for
        // both members.
        assertEquals(30_000, lobby.expiresInMillis(), 1_000);
        Util.advanceMillis(31_000);
        accept(alex, lobby);
        said(alex, "no_valid_invite");
        for (ServerPlayer member : List.of(dev, alex)) {
            assertEquals(text("lobby_expired"), closed(member));
        }
    }
}
