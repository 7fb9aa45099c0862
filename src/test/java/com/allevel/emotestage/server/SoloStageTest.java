/*
 * Tests solo sessions, where a player starts an emote alone, nearby viewers are told, a countdown
 * runs, and the session ends when its length is up. It checks the start and end ticks the server
 * sets from the countdown, the emote and the track cue, and the refusals a solo request can meet.
 * It also checks the client's state through ClientStageManager and the local player.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.client.ClientStageManager;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StagePackets;

import java.util.UUID;

import net.minecraft.Util;

import org.junit.jupiter.api.Test;

class SoloStageTest extends BootedGame {
    @Test
    void soloStartsAfterTheCountdownPlaysAndEndsForEveryViewer() {
        long now = time();
        send(new StagePackets.SoloC2S(waving.id()));

        // Alex, as a viewer, gets an equal start, and the client shows the countdown in the action
        // bar.
        StagePackets.StageStartS2C start = last(dev, StagePackets.StageStartS2C.class);
        assertEquals(now + 60, start.startGameTick());
        // Waving lasts 40 ticks, but the demo track's cue lasts 160.
        assertEquals(now + 60 + 160, start.endGameTick());
        assertEquals("emotestage:music.demo", start.cue().sound());
        assertEquals(start, last(alex, StagePackets.StageStartS2C.class));
        assertTrue(TestGame.actionBar(game.client().f_91074_).contains("Starting in 3..."));

        // Ticking up to the start tick makes the client play Waving, with no stop sent yet.
        game.tick((int) (start.startGameTick() - time()));
        assertEquals(ExampleGame.WAVING, game.client().f_91074_.getEmote().getData());
        assertNull(last(dev, StagePackets.StageStopS2C.class));

        // At the end tick both players get a stop for this session with reason session_completed,
        // and Alex's stop does not stop an emote. A tick later the client holds no local session.
        game.tick((int) (start.endGameTick() - time()));
        StagePackets.StageStopS2C stop = last(alex, StagePackets.StageStopS2C.class);
        assertEquals(start.sessionId(), stop.sessionId());
        assertFalse(stop.stopEmote());
        assertEquals(text("session_completed"), stop.reason().getString());
        assertEquals(start.sessionId(), last(dev, StagePackets.StageStopS2C.class).sessionId());
        game.tick(1);
        assertFalse(ClientStageManager.hasLocalSession());
    }

    @Test
    void soloIsRefusedOnCooldownWhileBusyAndForAnEmoteNotInTheCatalog() {
        // A second solo right away hits the 3-second cooldown. Once 3 seconds pass, the first
        // session still running makes Dev busy, so only one start went out.
        send(new StagePackets.SoloC2S(bow.id()));
        send(new StagePackets.SoloC2S(bow.id()));
        said(dev, "cooldown", 3);
        Util.advanceMillis(3_000);
        send(new StagePackets.SoloC2S(bow.id()));
        said(dev, "already_busy");
        assertEquals(1, dev.received(StagePackets.StageStartS2C.class).size());

        // Alex's catalog is empty at boot, so Bow is not found and Alex is told to refresh.
        send(alex, new StagePackets.SoloC2S(bow.id()));
        said(alex, "emote_not_found_refresh");
    }

    @Test
    void theEndFollowsTheEmoteLengthAndALoopingEmoteNeverEnds() {
        // With no countdown, Bow ends 30 ticks after the start, which here is now.
        StageConfig.COUNTDOWN_TICKS.set(0);
        long now = time();
        send(new StagePackets.SoloC2S(bow.id()));
        assertEquals(now + 30, last(dev, StagePackets.StageStartS2C.class).endGameTick());

        // Dance loops, so its start carries end tick 0 and no stop for it arrives within 400
        // ticks.
        upload(alex, 1, dance);
        send(alex, new StagePackets.SoloC2S(dance.id()));
        UUID session = last(alex, StagePackets.StageStartS2C.class).sessionId();
        assertEquals(0, last(alex, StagePackets.StageStartS2C.class).endGameTick());
        game.tick(400);
        assertTrue(alex.received(StagePackets.StageStopS2C.class).stream().noneMatch(stop -> stop.sessionId().equals(session)));
    }
}
