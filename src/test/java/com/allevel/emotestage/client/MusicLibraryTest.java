/*
 * Checks the client's local music library. An import copies an .ogg file into the game folder,
 * rewrites the sounds.json of an always-on resource pack and reloads resources. Through the
 * library screen the tests then assign, preview, loop, set the volume of and remove a track. They
 * also check each reason an import is refused, and that an emote moves between tracks. Each test
 * starts from an empty client_music.json read in again and 25 ticks into the game.
 */
package com.allevel.emotestage.client;

import static org.junit.jupiter.api.Assertions.*;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.example.ExampleGame;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.server.packs.repository.Pack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MusicLibraryTest extends ScreenSteps {
    @BeforeEach
    void emptyLibrary() throws IOException {
        // An empty JSON object clears the library, and initialize reads it again, because the game
        // folder is shared by every test of the class.
        Files.writeString(gameDir.resolve("config/emotestage/client_music.json"), "{}");
        ClientMusicLibrary.initialize();
        game.tick(25);
    }

    /** A file that starts like an Ogg page and holds a codec marker in its first packet (100 bytes). */
    static Path file(String name, String start, String marker) throws IOException {
        Files.createDirectories(gameDir.resolve("downloads"));
        // The file is the start, 24 NUL bytes, a byte 1, the marker, then NULs to a fixed end:
        // with a four-letter start that is 4 + 24 + 1 + 69 = 98 bytes, whatever the marker.
        return Files.writeString(gameDir.resolve("downloads/" + name), start + "\0".repeat(24) + "\1" + marker + "\0".repeat(69 - marker.length()));
    }

    static String importOgg(String name) throws IOException {
        return ClientMusicLibrary.importOgg(file(name, "OggS", "vorbis")).track().id();
    }

    static String soundsJson() throws IOException {
        // Reads the pack's sounds.json straight from disk, so the checks see what the import
        // wrote.
        return Files.readString(gameDir.resolve("emotestage/local_music_pack/assets/emotestage_local/sounds.json"));
    }

    @Test
    void musicLibraryImportsAssignsPreviewsLoopsAndRemovesATrack() throws IOException {
        // Records the reload count so the check below can demand exactly one reload for one
        // import.
        int reloads = client.reloads();
        ClientMusicLibrary.ImportResult result = ClientMusicLibrary.importOgg(file("Sunrise.ogg", "OggS", "vorbis"));
        assertEquals("Imported \"Sunrise\".", result.message().getString());
        String id = result.track().id();
        assertEquals(reloads + 1, client.reloads());
        // The entry is keyed track.<id> and names the file under music/ in the emotestage_local
        // namespace.
        assertTrue(soundsJson().contains("\"track." + id + "\": {\n    \"sounds\": [\n      {\n        \"name\": \"emotestage_local:music/" + id));
        // The reload found the always-on pack, which serves that sounds.json.
        Pack pack = client.packs().stream().filter(p -> p.getId().equals("emotestage_local_music")).findFirst().orElseThrow();
        assertTrue(pack.isRequired() && pack.getDefaultPosition() == Pack.Position.TOP);
        try (InputStream sounds = pack.open().getRootResource("assets/emotestage_local/sounds.json")) {
            // The pack serves the same bytes as the file on disk.
            assertEquals(soundsJson(), new String(sounds.readAllBytes(), StandardCharsets.UTF_8));
        }

        openStage();
        press("Music library");
        // With one track the library selects it and starts with Bow as the emote, and no label
        // comes after the bar.
        assertEquals("Import .ogg...,Track: Sunrise,Emote: Bow,Assign to emote,Preview,Loop: Off,Track volume: 100%,Stop preview,Remove track,Done | ", states());
        press("Emote: Bow");
        press("Dance");
        // Picking an emote returns to the library and reports the choice on the status line.
        assertEquals("Selected emote: Dance", drawn().get(2));
        press("Assign to emote");
        // The assignment maps Dance's uuid to the new track's id.
        assertEquals(id, ClientMusicLibrary.assignment(ExampleGame.DANCE.getUuid()).orElseThrow());
        assertTrue(labels().contains("Unassign from emote"));

        press("Preview");
        // The preview plays the track's own sound event, emotestage_local:track.<id>.
        assertEquals("emotestage_local:track." + id, client.m_91106_().playing().get(0).getLocation().toString());
        assertEquals("Previewing Sunrise...", drawn().get(2));
        press("Stop preview");
        assertEquals(List.of(), client.m_91106_().playing());
        press("Loop: Off");
        assertTrue(ClientMusicLibrary.find(id).orElseThrow().looping());
        // The test expects slider position 0.25 to read 50 percent.
        slide("Track volume", 0.25);
        assertEquals(50, ClientMusicLibrary.find(id).orElseThrow().volumePercent());

        press("Remove track");
        assertInstanceOf(ConfirmScreen.class, client.screen());
        assertEquals("Remove \"Sunrise\" from your music library?", drawn().get(1));
        press("No");
        // Answering No keeps the track, together with the loop and volume set above.
        assertEquals("Loop: On,Track volume: 50%", String.join(",", labels().subList(5, 7)));
        press("Remove track");
        press("Yes");
        assertInstanceOf(MusicLibraryScreen.class, client.screen());
        assertEquals("Track removed.", drawn().get(2));
        // With no track left, the track-dependent buttons come after the bar, while the emote
        // choice stays on Dance and the volume shows 100%.
        assertEquals("Import .ogg...,Emote: Dance,Track volume: 100%,Stop preview,Done | Track: —,Assign to emote,Preview,Loop: Off,Remove track", states());
        // The removed file is moved into music_trash, not deleted.
        assertTrue(Files.exists(gameDir.resolve("emotestage/music_trash/" + id + ".ogg")));
        // sounds.json goes back to an empty object, and the Dance assignment goes with the track.
        assertEquals("{}", soundsJson());
        assertEquals(List.of(), ClientMusicLibrary.tracks());
        assertTrue(ClientMusicLibrary.assignment(ExampleGame.DANCE.getUuid()).isEmpty());
        press("Done");
        assertInstanceOf(EmoteStageScreen.class, client.screen());
    }

    @Test
    void importRefusesWhatIsNotAnOggVorbisFile() throws IOException {
        int reloads = client.reloads();
        assertEquals(List.of(
                "The selected file does not exist.",
                "Only .ogg files can be imported.",
                "The file is too small to be a valid .ogg track.",
                "The file is not a valid Ogg file.",
                "Only Ogg Vorbis audio is supported."), List.of(
                gameDir.resolve("downloads/missing.ogg"),
                file("song.mp3", "OggS", "vorbis"),
                Files.writeString(gameDir.resolve("downloads/short.ogg"), "OggS vorbis"),
                file("riff.ogg", "RIFF", "vorbis"),
                file("opus.ogg", "OggS", "OpusHead")).stream().map(path -> {
            // The five paths fail one reason each, in order: a missing file, a .mp3 name over
            // valid content, only 11 bytes, a RIFF start, and an OpusHead marker where vorbis is
            // expected.
            ClientMusicLibrary.ImportResult result = ClientMusicLibrary.importOgg(path);
            assertFalse(result.success());
            return result.message().getString();
        }).toList());
        assertEquals(List.of(), ClientMusicLibrary.tracks());
        // A refused import adds no track and triggers no resource reload.
        assertEquals(reloads, client.reloads());
    }

    @Test
    void tracksCycleAndAnEmoteMovesBetweenThemOrIsUnassigned() throws IOException {
        String alpha = importOgg("Alpha.ogg");
        // The upper-case .OGG extension is accepted, and the label keeps the name as written,
        // beta.
        String beta = importOgg("beta.OGG");
        openStage();
        press("Music library");
        // Each press moves to the next track and wraps around: Alpha, then beta, then Alpha again.
        press("Track: Alpha");
        press("Track: beta");
        press("Assign to emote");
        // Alpha is selected after the wrap, so Bow goes to Alpha.
        assertEquals(alpha, ClientMusicLibrary.assignment(ExampleGame.BOW.getUuid()).orElseThrow());
        press("Track: Alpha");
        // With beta selected, Bow belongs to another track, so the button offers Assign rather
        // than Unassign.
        assertTrue(labels().contains("Assign to emote"));
        press("Assign to emote");
        // Assigning moves Bow from Alpha to beta, replacing the old assignment.
        assertEquals(beta, ClientMusicLibrary.assignment(ExampleGame.BOW.getUuid()).orElseThrow());
        press("Unassign from emote");
        assertTrue(ClientMusicLibrary.assignment(ExampleGame.BOW.getUuid()).isEmpty());
        assertEquals("The track is no longer assigned to this emote.", drawn().get(2));
        press("Loop: Off");
        press("Loop: On");
        // Two presses turn looping on and back off.
        assertFalse(ClientMusicLibrary.find(beta).orElseThrow().looping());
    }
}
