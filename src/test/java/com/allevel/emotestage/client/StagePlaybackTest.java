/*
 * Runs timed stage sessions and checks how the local client plays them. It covers the countdown,
 * the emote starting on the exact tick, which music plays and where, particles, stops from either
 * side, and heartbeat corrections of emote drift. Sessions start from solo or group messages sent
 * by the local client or for the other player, and tickUntil advances the game to the expected
 * world time. Unless a test sets its own countdown, each one runs with a 60-tick countdown and the
 * other player's three-emote catalog.
 */
package com.allevel.emotestage.client;

import static com.allevel.emotestage.TestGame.last;
import static com.allevel.emotestage.client.Stage.time;
import static com.allevel.emotestage.client.Stage.tickUntil;
import static com.allevel.emotestage.example.ExampleGame.BOW;
import static com.allevel.emotestage.example.ExampleGame.DANCE;
import static com.allevel.emotestage.example.ExampleGame.WAVING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets.MessageS2C;
import com.allevel.emotestage.network.StagePackets.SoloC2S;
import com.allevel.emotestage.network.StagePackets.StageStartS2C;
import com.allevel.emotestage.network.StagePackets.StageStopS2C;
import com.allevel.emotestage.network.StagePackets.StopC2S;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StagePlaybackTest {
    /**
     * This is the chat line participants get when a session is stopped before its end.
     */
    private static final String STOPPED = "[EmoteStage] The performance was stopped by a participant.";
    @TempDir
    static Path gameDir;
    private ExampleGame game;
    private Minecraft client;

    @BeforeEach
    void boot() {
        // Config is set before the game starts, and a test may still change COUNTDOWN_TICKS before
        // starting a session.
        StageConfig.COUNTDOWN_TICKS.set(60);
        StageConfig.ACTION_COOLDOWN_SECONDS.set(0);
        StageConfig.ENABLE_PARTICLES.set(true);
        game = ExampleGame.start(gameDir);
        client = game.client();
        game.tick(25);
        // The other player announces Waving, Bow and Dance as catalog revision 1, and the extra
        // tick lets the upload be handled.
        TestGame.uploadCatalog(game.other, 1, List.of(TestGame.info(WAVING), TestGame.info(BOW), TestGame.info(DANCE)));
        game.tick(1);
    }

    @AfterEach
    void end() {
        // Clears the music assignments made by assignLocalTrack so they do not carry into the next
        // test.
        List.of(WAVING, BOW, DANCE).forEach(emote -> ClientMusicLibrary.unassign(emote.getUuid()));
        game.stop();
    }

    @Test
    void soloStageCountsDownPlaysTheEmoteWithMusicAndParticlesThenEnds() {
        StageNetwork.sendToServer(new SoloC2S(WAVING.getUuid()));
        game.tick(1);
        long start = last(game.local, StageStartS2C.class).startGameTick();
        // One tick before the start, no emote or sound plays yet.
        tickUntil(game, () -> time(game) == start - 1);
        assertNull(client.f_91074_.getEmote());
        assertTrue(Stage.sounds(game).isEmpty());
        game.tick(1);
        assertSame(WAVING, client.f_91074_.getEmote().getData());
        assertEquals(0, client.f_91074_.getEmote().getTick());
        // A 60-tick countdown at 20 ticks a second gives three announcements and then Go!.
        assertEquals(List.of("Starting in 3...", "Starting in 2...", "Starting in 1...", "Go!"), TestGame.actionBar(client.f_91074_));
        assertEquals(List.of("emotestage:music.demo"), Stage.soundIds(game));
        // The start spawns a burst of 18 particles, and ten ticks later one more particle has been
        // added.
        assertEquals(18, client.f_91073_.particles().size());
        game.tick(10);
        assertEquals(19, client.f_91073_.particles().size());

        // The emote ends on schedule at 40 ticks: no stop is sent, the cue keeps the session for 160.
        tickUntil(game, () -> time(game) == start + 50);
        assertNull(client.f_91074_.getEmote());
        assertTrue(game.local.received(StageStopS2C.class).isEmpty());
        tickUntil(game, () -> !game.local.received(StageStopS2C.class).isEmpty());
        // The stop arrives exactly 160 ticks after the start, with the closing chat line, and the
        // music has ended.
        assertEquals(start + 160, time(game));
        assertTrue(TestGame.chat(client.f_91074_).contains("[EmoteStage] The performance is over."));
        assertTrue(Stage.sounds(game).isEmpty());
    }

    @Test
    void groupStageStartsBothPerformersTogetherWithTheCueBetweenThem() {
        Stage.group(game, game.local, BOW, game.other, WAVING);
        StageStartS2C start = last(game.local, StageStartS2C.class);
        // Host and guest receive equal start messages, and the client clears its lobby once the
        // session begins.
        assertEquals(start, last(game.other, StageStartS2C.class));
        assertNull(ClientPacketHandler.lobby());
        tickUntil(game, () -> time(game) == start.startGameTick());
        assertSame(BOW, client.f_91074_.getEmote().getData());
        // Two performers give 36 particles, 18 each.
        assertEquals(36, client.f_91073_.particles().size());
        // The server's cue for Alex's Waving plays at the performers' middle.
        FollowingSound music = Stage.sounds(game).get(0);
        assertEquals("emotestage:music.demo", music.getLocation().toString());
        // With the local player at x 0.5 and the other at 3.5, the middle is (0.5 + 3.5) / 2 =
        // 2.0.
        assertEquals(2.0, music.getX(), 1e-9);
    }

    @Test
    void anOnlookerSeesTheStageWithoutCountdownOrEmote() {
        // Only the other player performs, yet the local onlooker still receives the start message.
        TestGame.fromClient(game.other, new SoloC2S(WAVING.getUuid()));
        game.tick(1);
        long start = last(game.local, StageStartS2C.class).startGameTick();
        tickUntil(game, () -> time(game) == start);
        assertTrue(TestGame.actionBar(client.f_91074_).isEmpty());
        assertNull(client.f_91074_.getEmote());
        // The music and all 18 start particles sit at the sole performer, at x 3.5 within 0.8.
        assertEquals(3.5, Stage.sounds(game).get(0).getX(), 1e-9);
        assertEquals(18, client.f_91073_.particles().stream().filter(p -> Math.abs(p.x() - 3.5) <= 0.8).count());
        // A stop that asks to stop the emote leaves an onlooker's own emote alone.
        ClientEmoteAPI.playEmote(DANCE);
        TestGame.fromClient(game.other, new StopC2S());
        game.tick(2);
        assertSame(DANCE, client.f_91074_.getEmote().getData());
        assertTrue(Stage.sounds(game).isEmpty());
    }

    @Test
    void stageMusicPrefersOwnAssignmentThenAnyPerformersThenTheServerCue() throws Exception {
        // Each run stops the previous session first, and with no countdown the music starts as
        // soon as the group starts.
        StageConfig.COUNTDOWN_TICKS.set(0);
        // Alex hosts (first in the list) with Waving, the local player performs Bow.
        Stage.group(game, game.other, WAVING, game.local, BOW);
        // With no local track assigned, the server's cue plays.
        assertEquals(List.of("emotestage:music.demo"), Stage.soundIds(game));
        TestGame.fromClient(game.other, new StopC2S());
        game.tick(2);
        String alexTrack = Stage.assignLocalTrack(gameDir, WAVING);
        Stage.group(game, game.other, WAVING, game.local, BOW);
        // A local track assigned to a performer's emote takes precedence over the cue, even when
        // it is the other performer's emote.
        assertEquals(List.of(alexTrack), Stage.soundIds(game));
        TestGame.fromClient(game.other, new StopC2S());
        game.tick(2);
        String ownTrack = Stage.assignLocalTrack(gameDir, BOW);
        Stage.group(game, game.other, WAVING, game.local, BOW);
        // The local player's own assignment takes precedence over the other performer's.
        assertEquals(List.of(ownTrack), Stage.soundIds(game));
    }

    @Test
    void noMusicWhenTheStartIsReachedMoreThanTenTicksLate() {
        // Out of range at the start, the local player is only picked up by the refresh 40 ticks later:
        // 10 ticks late, plus one of latency in the second run.
        StageConfig.COUNTDOWN_TICKS.set(30);
        // The first run uses zero latency and the second 100 ms.
        for (int latency : new int[] {0, 100}) {
            client.m_91403_().info(ExampleGame.LOCAL_ID).setLatency(latency);
            // The local player is out of range when the other starts, and is moved back two ticks
            // later.
            game.local.setPos(200.5, 64, 0.5);
            TestGame.fromClient(game.other, new SoloC2S(WAVING.getUuid()));
            game.tick(2);
            game.local.setPos(0.5, 64, 0.5);
            int starts = game.local.received(StageStartS2C.class).size();
            // Waits for the next start message, which is the refresh that picks the local player
            // up.
            tickUntil(game, () -> game.local.received(StageStartS2C.class).size() > starts);
            // Reaching the start exactly ten ticks late still plays the music, while eleven ticks
            // late does not.
            assertEquals(latency == 0 ? List.of("emotestage:music.demo") : List.of(), Stage.soundIds(game));
            TestGame.fromClient(game.other, new StopC2S());
            game.tick(2);
        }
    }

    @Test
    void ambientParticlesNeedACueAndTheSetting() {
        StageConfig.COUNTDOWN_TICKS.set(0);
        StageNetwork.sendToServer(new SoloC2S(BOW.getUuid()));
        // After 21 ticks with Bow, only the 18-particle start burst is there.
        game.tick(21);
        assertEquals(18, client.f_91073_.particles().size());
        StageNetwork.sendToServer(new StopC2S());
        game.tick(2);
        StageConfig.ENABLE_PARTICLES.set(false);
        StageNetwork.sendToServer(new SoloC2S(WAVING.getUuid()));
        game.tick(21);
        // Bow's 18 particles remain, so 36 means Waving added only its burst and no ambient
        // particles while the setting is off.
        assertEquals(36, client.f_91073_.particles().size());
    }

    @Test
    void aStopFromTheServerStopsTheLocalEmoteWithoutSendingOneBack() {
        Stage.group(game, game.other, WAVING, game.local, DANCE);
        tickUntil(game, () -> client.f_91074_.getEmote() != null);
        int messages = game.local.received(MessageS2C.class).size();
        TestGame.fromClient(game.other, new StopC2S());
        game.tick(3);
        assertNull(client.f_91074_.getEmote());
        assertTrue(TestGame.chat(client.f_91074_).contains(STOPPED));
        assertTrue(Stage.sounds(game).isEmpty());
        // A stop sent back would have been answered with "no active session".
        assertEquals(messages, game.local.received(MessageS2C.class).size());
    }

    @Test
    void onlyAnEarlyCancelByThePerformerSendsAStop() {
        StageConfig.COUNTDOWN_TICKS.set(0);
        StageNetwork.sendToServer(new SoloC2S(DANCE.getUuid()));
        game.tick(5);
        // The performer cancels its own emote while the session runs.
        client.f_91074_.stopEmote();
        game.tick(2);
        // That cancel makes the client send a stop, which the server confirms with one stop
        // message.
        assertEquals(1, game.local.received(StageStopS2C.class).size());
        assertTrue(TestGame.chat(client.f_91074_).contains(STOPPED));
        StageNetwork.sendToServer(new SoloC2S(WAVING.getUuid()));
        // Waving ends within these 50 ticks, and a natural end sends no stop, so the count stays
        // at one.
        game.tick(50);
        assertNull(client.f_91074_.getEmote());
        assertEquals(1, game.local.received(StageStopS2C.class).size());
    }

    @Test
    void aPerformerWhoCannotPlayTheEmoteIsToldAndStopsTheSession() {
        StageConfig.COUNTDOWN_TICKS.set(0);
        // Emotecraft no longer has Bow, while the mod's catalog still lists it: refused.
        ClientEmoteAPI.loaded().remove(BOW);
        StageNetwork.sendToServer(new SoloC2S(BOW.getUuid()));
        game.tick(3);
        // Emotecraft's refusal makes the client stop the session.
        assertEquals(1, game.local.received(StageStopS2C.class).size());
        // Once the catalog is read again, Bow is missing from it.
        ClientCatalog.refresh();
        StageNetwork.sendToServer(new SoloC2S(BOW.getUuid()));
        game.tick(3);
        assertEquals(2, game.local.received(StageStopS2C.class).size());
        assertEquals(List.of(
                "[EmoteStage] Emotecraft refused to play your emote, so the performance was stopped.", STOPPED,
                "[EmoteStage] Your assigned emote was not found on this client, so the performance was stopped.", STOPPED),
                TestGame.chat(client.f_91074_).stream().filter(line -> line.contains("stopped")).toList());
    }

    @Test
    void heartbeatsCorrectDriftAtOnceOrAtTheLoopBoundary() {
        // Heartbeats come 40 ticks apart; with a 50-tick countdown they fall 30 ticks into Dance's loop.
        StageConfig.COUNTDOWN_TICKS.set(50);
        StageNetwork.sendToServer(new SoloC2S(DANCE.getUuid()));
        game.tick(1);
        long start = last(game.local, StageStartS2C.class).startGameTick();
        at(start + 25);
        // Pushes the local emote 10 ticks ahead, five ticks before the first heartbeat at start +
        // 30.
        shiftLocal(10);
        at(start + 30);
        assertEquals(0, drift(start), "beyond the hard threshold: corrected at the heartbeat");
        shiftLocal(4);
        // A drift of 4 is below the hard threshold, so it waits until start + 100, where
        // danceTick(100) = 20 + 80 % 40 = 20 begins a loop.
        at(start + 99);
        assertEquals(4, drift(start), "a small drift waits for the loop boundary");
        at(start + 100);
        assertEquals(0, drift(start));
        shiftLocal(2);
        at(start + 141);
        assertEquals(2, drift(start), "within tolerance: left alone, even past the loop boundary");
        // A round trip of 3000 ms moves the server clock ahead by at most 10 ticks.
        client.m_91403_().info(ExampleGame.LOCAL_ID).setLatency(3000);
        at(start + 150);
        // At the start + 150 heartbeat, the emote jumps to where it would be 10 ticks later:
        // danceTick(160) = 20 + 140 % 40 = 40.
        assertEquals(danceTick(160), client.f_91074_.getEmote().getTick());
        client.m_91403_().info(ExampleGame.LOCAL_ID).setLatency(0);

        // A non-looping emote (Alex's Waving, seen as an onlooker) is corrected at once.
        TestGame.fromClient(game.other, new SoloC2S(WAVING.getUuid()));
        game.tick(1);
        long wave = last(game.local, StageStartS2C.class).startGameTick();
        AbstractClientPlayer alex = Stage.player(game, game.other);
        at(wave);
        // Plays Waving on the client's copy of the other player from the start tick.
        alex.startEmote(WAVING);
        at(wave + 25);
        // The emote is four frames ahead, at 29 where 25 is expected.
        alex.playEmote(WAVING, 29, false);
        at(wave + 29);
        // Before the heartbeat, the drift is still there.
        assertEquals(33, alex.getEmote().getTick());
        at(wave + 30);
        // At the heartbeat, the same drift of 4 that waited for the loop on Dance is corrected at
        // once for the non-looping Waving.
        assertEquals(30, alex.getEmote().getTick());
    }

    @Test
    void syncMathWrapsLoopsAndMeasuresDriftAcrossTheWrap() {
        // A tick before the start clamps to 0, and 60 in a loop over 20..59 wraps to 20.
        assertEquals(0, AnimationSyncMath.normalizeTick(-5, true, 20, 59, 60));
        assertEquals(20, AnimationSyncMath.normalizeTick(60, true, 20, 59, 60));
        // Without looping, frames past the end stay at 39.
        assertEquals(39, AnimationSyncMath.normalizeTick(500, false, 20, 39, 40));
        // Across the wrap, 58, 59, 20, 21 is 3 steps, while without looping the straight distance
        // is 37.
        assertEquals(3, AnimationSyncMath.distance(21, 58, true, 20, 59));
        assertEquals(37, AnimationSyncMath.distance(21, 58, false, 20, 59));
        // From 5, before the loop begins, to 20 is a plain 15.
        assertEquals(15, AnimationSyncMath.distance(5, 20, true, 20, 59));
        // Frame 21 counts as a loop boundary but 22 does not, and a non-looping emote has no
        // boundary at 20.
        assertTrue(AnimationSyncMath.isLoopBoundary(21, true, 20, 59));
        assertFalse(AnimationSyncMath.isLoopBoundary(22, true, 20, 59));
        assertFalse(AnimationSyncMath.isLoopBoundary(20, false, 20, 59));
    }

    private void at(long tick) {
        tickUntil(game, () -> time(game) == tick);
    }

    private void shiftLocal(int ticks) {
        // Replays Dance on the local player from its current frame plus the shift, moving it that
        // many ticks ahead.
        client.f_91074_.playEmote(DANCE, client.f_91074_.getEmote().getTick() + ticks, false);
    }

    /** How far the local Dance runs ahead, around its 40-tick loop. */
    private int drift(long start) {
        // floorMod keeps the result in 0..39, so a lead just past the wrap stays small: frame 21
        // where 59 is expected gives (21 - 59) mod 40 = 2.
        return Math.floorMod(client.f_91074_.getEmote().getTick() - danceTick(time(game) - start), 40);
    }

    /** Dance's frame after this many ticks: straight to 59, then looping over 20..59. */
    private static int danceTick(long elapsed) {
        // For example, 45 ticks give frame 45, and 100 ticks give 20 + 80 % 40 = 20.
        return elapsed < 60 ? (int) elapsed : 20 + (int) ((elapsed - 20) % 40);
    }
}
