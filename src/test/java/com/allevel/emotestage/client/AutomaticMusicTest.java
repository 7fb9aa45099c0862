/*
 * Checks the music a client plays when another player performs an emote: it follows the performer,
 * fades with distance and with the global volume preference, and stops with the emote. Server
 * tracks from tracks.json match by trimmed name or id, respect auto_play and give way to a local
 * assignment. A running stage session holds back automatic music only for the emote it plays. Each
 * test boots a game and waits for the catalog. Because one temp folder serves the whole class,
 * each test ends by restoring the volume and removing local assignments.
 */
package com.allevel.emotestage.client;

import static com.allevel.emotestage.example.ExampleGame.BOW;
import static com.allevel.emotestage.example.ExampleGame.DANCE;
import static com.allevel.emotestage.example.ExampleGame.WAVING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StagePackets.SoloC2S;
import com.allevel.emotestage.server.StageService;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticMusicTest {
    @TempDir
    static Path gameDir;
    private ExampleGame game;
    private AbstractClientPlayer alex;

    @BeforeEach
    void boot() {
        game = ExampleGame.start(gameDir);
        // The 25 ticks let the client advertise its catalog, which happens 20 ticks after login,
        // before any test acts.
        game.tick(25);
        alex = Stage.player(game, game.other);
    }

    @AfterEach
    void end() {
        ClientPreferences.setGlobalVolumePercent(100);
        // The game folder is shared: no local assignment outlives its test.
        ClientMusicLibrary.unassign(WAVING.getUuid());
        ClientMusicLibrary.unassign(BOW.getUuid());
        game.stop();
    }

    @Test
    void anotherPlayersEmoteStartsMusicThatFollowsThemAndStopsWithIt() {
        alex.startEmote(WAVING);
        game.tick(1);
        FollowingSound music = Stage.sounds(game).get(0);
        assertEquals(List.of("emotestage:music.demo"), Stage.soundIds(game));
        // The sound sits at Alex's chest (64 + 0.55 * 1.8); the demo track's radius is 32.
        assertEquals(3.5, music.getX(), 1e-9);
        // The expected volume is 1 − distance/32 from the local player at (0.5, 64, 0.5) to the
        // sound at (3.5, 64.99, 0.5): √(9 + 0.9801) ≈ 3.159, so about 0.901.
        assertEquals(1 - Math.sqrt(9 + 0.99 * 0.99) / 32, music.getVolume(), 1e-4);
        game.other.setPos(19.5, 64, 0.5);
        game.tick(1);
        // The sound's position follows Alex within one tick.
        assertEquals(19.5, music.getX(), 1e-9);
        // At x = 19.5 the distance is √(361 + 0.9801) ≈ 19.03, which gives a volume of about
        // 0.405.
        assertEquals(1 - Math.sqrt(361 + 0.99 * 0.99) / 32, music.getVolume(), 1e-4);
        ClientPreferences.setGlobalVolumePercent(50);
        game.tick(1);
        // A global volume of 50 percent halves that value, to about 0.203.
        assertEquals((1 - Math.sqrt(361 + 0.99 * 0.99) / 32) / 2, music.getVolume(), 1e-4);
        game.other.setPos(35.5, 64, 0.5);
        game.tick(1);
        // At x = 35.5 the distance is past the 32-block radius, so the volume is 0 rather than
        // negative.
        assertEquals(0, music.getVolume());
        alex.stopEmote();
        game.tick(1);
        assertTrue(music.isStopped());
        // Stopping the emote both stops the sound and drops it from the list.
        assertTrue(Stage.sounds(game).isEmpty());
    }

    @Test
    void serverTracksMatchTrimmedNeedAutoPlayAndLoseToALocalAssignment() throws Exception {
        // Four entries: Waving plays automatically, Dance has auto_play off, and one name and one
        // uuid are padded with spaces.
        Files.writeString(gameDir.resolve("config/emotestage/tracks.json"), """
                {"tracks": [{"emote_name": "Waving", "sound": "emotestage:music.demo"},
                            {"emote_name": "Dance", "sound": "emotestage:music.demo", "auto_play": false},
                            {"emote_name": " Headbang ", "sound": "emotestage:music.demo"},
                            {"emote_uuid": " %s ", "sound": "emotestage:music.demo"}]}""".formatted(BOW.getUuid()));
        // One tick passes after the reload, before any emote starts.
        StageService.reloadTracks(game.server);
        game.tick(1);
        alex.startEmote(DANCE);
        game.tick(1);
        // Dance matches an entry, but auto_play is false, so nothing plays.
        assertTrue(Stage.sounds(game).isEmpty());
        // Names and ids with spaces around them match as they do on the server.
        alex.startEmote(new KeyframeAnimation(UUID.randomUUID(), "Headbang", 20, false, 0, 19));
        game.tick(1);
        // A random UUID rules out a match by id, so the match came from the trimmed name.
        assertEquals(List.of("emotestage:music.demo"), Stage.soundIds(game));
        alex.stopEmote();
        game.tick(1);
        alex.startEmote(BOW);
        game.tick(1);
        // Bow matches only through the padded emote_uuid entry, after trimming.
        assertEquals(List.of("emotestage:music.demo"), Stage.soundIds(game));
        // assignLocalTrack returns the sound id of a local track for Waving, and that track must
        // win over the server's demo track.
        String track = Stage.assignLocalTrack(gameDir, WAVING);
        alex.startEmote(WAVING);
        game.tick(1);
        // The list holds one id, so starting Waving also ended Bow's music.
        assertEquals(List.of(track), Stage.soundIds(game));
    }

    @Test
    void aStageHoldsBackAutomaticMusicForTheEmoteItAssigns() throws Exception {
        // A zero countdown lets the solo session start on the next tick.
        StageConfig.COUNTDOWN_TICKS.set(0);
        // Bow gets a local track so the last step can tell its automatic music apart from the
        // stage's cue.
        String bowTrack = Stage.assignLocalTrack(gameDir, BOW);
        // Alex uploads Waving so that the solo request below names an emote in Alex's catalog.
        TestGame.uploadCatalog(game.other, 1, List.of(TestGame.info(WAVING)));
        alex.startEmote(WAVING);
        game.tick(1);
        FollowingSound automatic = Stage.sounds(game).get(0);
        TestGame.fromClient(game.other, new SoloC2S(WAVING.getUuid()));
        game.tick(1);
        // The session's start silences Alex's automatic music; its own cue plays instead.
        assertTrue(automatic.isStopped());
        assertEquals(List.of("emotestage:music.demo"), Stage.soundIds(game));
        FollowingSound stage = Stage.sounds(game).get(0);
        alex.startEmote(WAVING);
        game.tick(1);
        // Restarting Waving during the session adds nothing: the list still holds only the stage's
        // sound.
        assertEquals(List.of(stage), Stage.sounds(game));
        // Another emote of the same performer is not held back.
        alex.startEmote(BOW);
        game.tick(1);
        // The stage cue keeps playing, and Bow's local track is added after it.
        assertEquals(List.of("emotestage:music.demo", bowTrack), Stage.soundIds(game));
    }
}
