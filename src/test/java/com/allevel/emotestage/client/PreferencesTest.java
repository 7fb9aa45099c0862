/*
 * Checks that the client's favorites, recents and music volume are written to client.json and read
 * back by a new game. It also checks that a broken or out-of-range file gives defaults or clamped
 * values. Each restart stops the game, reloads the preferences from the file and boots a fresh
 * game.
 */
package com.allevel.emotestage.client;

import static org.junit.jupiter.api.Assertions.*;

import com.allevel.emotestage.example.ExampleGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.Test;

class PreferencesTest extends ScreenSteps {
    /**
     * This is where ClientPreferences keeps its data under the test's game directory.
     */
    final Path file = gameDir.resolve("config/emotestage/client.json");

    /** The client restarts: a new game whose preferences are read from client.json. */
    void restart() {
        // Preferences are read before the new game starts, so its screens show what the file held.
        game.stop();
        ClientPreferences.initialize();
        game = ExampleGame.start(gameDir);
        game.tick(25);
    }

    /**
     * Opens the stage menu, reads the volume slider's label and closes the menu again.
     */
    String volumeLabel() {
        openStage();
        String volume = label("Music volume");
        press("Done");
        return volume;
    }

    @Test
    void favoritesRecentsAndVolumeSurviveARestart() throws IOException {
        game.tick(25);
        openStage();
        // Slider position 0.6 gives 120%, on a scale where 1.0 is 200%.
        slide("Music volume", 0.6);
        press("Your emote");
        ((Button) client.screen().widgets().get(labels().indexOf("Dance") + 1)).press();
        game.tick(1);
        // Picking Waving makes it the current and recent emote, while Dance, starred just above,
        // stays only a favorite.
        press("Waving");
        press("Done");
        String saved = Files.readString(file);

        // A restart with an empty file has the defaults; one with the file the first session wrote has its choices.
        Files.writeString(file, "{}");
        restart();
        assertEquals("Music volume: 100%", volumeLabel());
        Files.writeString(file, saved);
        restart();
        assertEquals("Music volume: 120%", volumeLabel());
        // The stored factor is the percentage over 100, so 120% gives 1.2.
        assertEquals(1.2F, ClientPreferences.globalVolume(), 1e-6);
        openStage();
        press("Your emote");
        press("All");
        assertEquals(List.of("Dance", "★"), labels().subList(2, 4));
        press("Favorites");
        // In Recent mode, Waving from the first session is listed unstarred.
        assertEquals(List.of("Recent", "Waving", "☆", "←"), labels().subList(1, 5));
    }

    @Test
    void malformedOrOutOfRangeClientJsonFallsBackToDefaults() throws IOException {
        ClientPreferences.setGlobalVolumePercent(40);
        ClientPreferences.toggleFavorite(ExampleGame.BOW.getUuid());
        ClientPreferences.remember(ExampleGame.BOW.getUuid());
        // With truncated JSON, the restart drops the in-memory values set above and leaves the
        // file exactly as written.
        Files.writeString(file, "{ \"globalVolumePercent\": ");
        restart();
        assertEquals("Music volume: 100%", volumeLabel());
        assertEquals(Set.of(), ClientPreferences.favorites());
        assertEquals(List.of(), ClientPreferences.recents());
        assertEquals("{ \"globalVolumePercent\": ", Files.readString(file));

        String dance = ExampleGame.DANCE.getUuid().toString();
        // The value 999 is clamped to 200%, the unreadable "nope" is dropped, the repeated UUID
        // counts once, and a null recents list reads as empty.
        Files.writeString(file, "{\"globalVolumePercent\": 999, \"favorites\": [\"nope\", \"" + dance + "\", \"" + dance + "\"], \"recents\": null}");
        restart();
        assertEquals("Music volume: 200%", volumeLabel());
        assertEquals(Set.of(ExampleGame.DANCE.getUuid()), ClientPreferences.favorites());
        assertEquals(List.of(), ClientPreferences.recents());
    }
}
