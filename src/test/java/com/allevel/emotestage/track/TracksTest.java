/*
 * Tests the track file the server writes under the game directory on first start, how its entries
 * are parsed and sent to clients, and how a matching track becomes a session's cue. The file is
 * deleted after each test, so the next boot writes the demo file again. reload runs reloadtracks
 * at level 2 and returns the number of tracks loaded.
 */
package com.allevel.emotestage.track;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.network.StagePackets;
import com.allevel.emotestage.server.BootedGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TracksTest extends BootedGame {
    private final Path file = gameDir.resolve("config/emotestage/tracks.json");

    @AfterEach
    void firstStartAgain() throws Exception {
        Files.deleteIfExists(file);
    }

    private int reload() throws Exception {
        return game.server.getCommands().execute("emotestage reloadtracks", game.server.commandSource(dev, 2));
    }

    @Test
    void theDemoTrackIsWrittenSentAndPlayedAsTheWavingCue() throws Exception {
        // The demo file binds Waving by both uuid and name, and its one binding reaches Dev's
        // client.
        String json = Files.readString(file);
        assertTrue(json.contains("\"emote_uuid\": \"33b912f8-0aa0-45e6-a2d4-9b5677e6f35c\"") && json.contains("\"emote_name\": \"Waving\""), json);
        StagePackets.TrackBinding binding = last(dev, StagePackets.TracksS2C.class).tracks().get(0);
        assertEquals("Waving", binding.emoteName());

        // A solo Waving session carries that same binding's cue, the demo sound with a 160-tick
        // length.
        send(new StagePackets.SoloC2S(waving.id()));
        TrackCue cue = last(dev, StagePackets.StageStartS2C.class).cue();
        assertEquals(binding.cue(), cue);
        assertEquals(new TrackCue("emotestage:music.demo", 1f, 1f, 160, false, 32, true, true), cue);
    }

    @Test
    void aBadEntryIsDroppedAndTheFirstMatchingTrackIsTheCue() throws Exception {
        // Of the four entries, the bad sound id and the null are dropped, which leaves two. The
        // name match ignores case and surrounding spaces, and the first of the two matches becomes
        // the cue.
        Files.writeString(file, """
                {"tracks": [
                  {"emote_name": "Bow", "sound": "Not a sound!"},
                  null,
                  {"emote_name": " bow ", "sound": "emotestage:music.first", "duration_ticks": 0},
                  {"emote_uuid": "%s", "sound": "emotestage:music.second"}
                ]}""".formatted(bow.id()));
        assertEquals(2, reload());
        assertEquals(2, last(alex, StagePackets.TracksS2C.class).tracks().size());
        send(new StagePackets.SoloC2S(bow.id()));
        StagePackets.StageStartS2C start = last(dev, StagePackets.StageStartS2C.class);
        assertEquals("emotestage:music.first", start.cue().sound());
        // The cue's zero duration does not lengthen the session, which ends after Bow's 30 ticks.
        assertEquals(start.startGameTick() + 30, start.endGameTick());

        // A file that does not parse loads no tracks, and the command returns 0.
        Files.writeString(file, "{\"tracks\": [");
        assertEquals(0, reload());
    }
}
