/*
 * Drives the emote and player pickers from the stage menu and checks what they list. Each test
 * opens a picker with a stage-menu button, types into its search box or presses its paging, filter
 * and star buttons, then reads the rows, footer and current choice through the ScreenSteps
 * helpers. Picking a row returns to the screen that opened the picker.
 */
package com.allevel.emotestage.client;

import static org.junit.jupiter.api.Assertions.*;

import com.allevel.emotestage.example.ExampleGame;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class PickerScreensTest extends ScreenSteps {
    /** The emote or player rows of the open picker. */
    List<String> rows() {
        // Keeps labels longer than two characters that are not fixed controls, so the
        // one-character star and arrow buttons drop out: "★" has length 1.
        return labels().stream().filter(s -> s.length() > 2 && !List.of("Search emotes", "Search players", "All",
                "Favorites", "Recent", "Cancel").contains(s)).toList();
    }

    /**
     * Returns the first drawn text containing "page", and throws if no footer was drawn.
     */
    String footer() { return drawn().stream().filter(s -> s.contains("page")).findFirst().orElseThrow(); }

    /**
     * Presses the widget right after the emote's row, which is its star toggle; this works only
     * while labels() lists the widgets in their screen order.
     */
    void star(String emote) {
        ((Button) client.screen().widgets().get(labels().indexOf(emote) + 1)).press();
        game.tick(1);
    }

    @Test
    void emotePickerChoosesTheStageMenuEmote() {
        game.tick(25);
        openStage();
        press("Your emote: Bow");
        assertInstanceOf(EmotePickerScreen.class, client.screen());
        assertEquals("Choose your emote", drawn().get(0));
        type("wav");
        assertEquals(List.of("Waving"), rows());
        press("Waving");
        assertInstanceOf(EmoteStageScreen.class, client.screen());
        assertEquals("Your emote: Waving", label("Your emote"));
        // Picking an emote also puts it at the head of the recent list.
        assertEquals(ExampleGame.WAVING.getUuid(), ClientPreferences.recents().get(0));
    }

    @Test
    void emotePickerSearchesFiltersStarsAndPages() {
        // Twelve extra emotes plus Bow, Dance and Waving make 15, which at five rows a page gives
        // three pages; the zero-padded names keep them in order.
        for (int i = 1; i <= 12; i++)
            ClientEmoteAPI.loaded().add(new KeyframeAnimation(new UUID(7, i), String.format("Extra %02d", i), 20, false, 0, 19));
        game.tick(25);
        openStage();
        // Choosing Extra 02, then Bow, then Extra 02 again leaves Extra 02 as the current emote,
        // with both as recents and the newest first.
        for (String choice : List.of("Extra 02", "Bow", "Extra 02")) {
            press("Your emote");
            press(choice);
        }
        press("Your emote");

        // The search ignores case.
        type("DANCE");
        assertEquals(List.of("Dance"), rows());
        assertEquals("1 result, page 1 of 1", footer());
        type("9b5677e6f35c");
        assertEquals(List.of("Waving"), rows());
        type("nothing");
        assertEquals(List.of(), rows());
        // An empty result still counts as page 1 of 1.
        assertEquals("0 results, page 1 of 1", footer());
        type("");
        // The check mark marks the current emote.
        assertEquals(List.of("Bow", "Dance", "Extra 01", "✓ Extra 02", "Extra 03"), rows());
        assertEquals("15 results, page 1 of 3", footer());
        assertFalse(active("←"));

        press("→");
        press("→");
        assertEquals(List.of("Extra 09", "Extra 10", "Extra 11", "Extra 12", "Waving"), rows());
        assertFalse(active("→"));
        press("←");
        assertEquals(List.of("Extra 04", "Extra 05", "Extra 06", "Extra 07", "Extra 08"), rows());
        assertEquals("15 results, page 2 of 3", footer());
        type("dance");
        assertEquals(List.of("Dance"), rows());

        // After starring, the row's toggle reads ★ instead of ☆.
        star("Dance");
        assertEquals(List.of("Dance", "★"), labels().subList(2, 4));
        type("");
        // The filter button shows its current mode, and each press moves it on from All to
        // Favorites to Recent and back, so this press lists the favorites and the next one the
        // recents.
        press("All");
        assertEquals(List.of("Dance"), rows());
        press("Favorites");
        assertEquals(List.of("✓ Extra 02", "Bow"), rows());
        press("Recent");
        assertEquals("15 results, page 1 of 3", footer());

        // Reopening after Cancel starts in All mode again, so a single press shows the favorites.
        press("Cancel");
        press("Your emote");
        press("All");
        assertEquals(List.of("Dance"), rows());
        // Unstarring in the favorites view drops the row at once and clears the stored favorite.
        star("Dance");
        assertEquals(List.of(), rows());
        assertFalse(ClientPreferences.isFavorite(ExampleGame.DANCE.getUuid()));
    }

    @Test
    void playerPickerChoosesTheSecondPlayerOfTheGroup() {
        game.tick(25);
        openStage();
        press("Group choreography");
        press("+ Add player 2");
        assertInstanceOf(PlayerPickerScreen.class, client.screen());
        assertEquals("Choose player 2", drawn().get(0));
        assertEquals(List.of("Alex (0 emotes)"), rows());
        press("Alex");
        assertInstanceOf(GroupStageScreen.class, client.screen());
        assertEquals("Player 2: Alex", label("Player 2"));
    }

    @Test
    void playerPickerSearchesPagesAndHidesThePlayersAlreadyChosen() {
        // Six more players join, each with a UUID built from its name's first letter, so seven can
        // be picked: five on page 1 and two on page 2.
        for (String name : List.of("Bea", "Cid", "Eve", "Flo", "Gus", "Hal"))
            game.server.join(name, new UUID(9, name.charAt(0)), Level.OVERWORLD, 1.5, 64, 0.5);
        game.tick(25);
        openStage();
        press("Group choreography");
        press("+ Add player 2");
        assertEquals(List.of("Alex (0 emotes)", "Bea (0 emotes)", "Cid (0 emotes)", "Eve (0 emotes)", "Flo (0 emotes)"), rows());
        assertEquals("7 results, page 1 of 2", footer());
        press("→");
        assertEquals(List.of("Gus (0 emotes)", "Hal (0 emotes)"), rows());
        assertFalse(active("→"));
        press("←");
        assertEquals(5, rows().size());
        type("EV");
        assertEquals(List.of("Eve (0 emotes)"), rows());
        // The search also matches the tail of a player's UUID text.
        type(new UUID(9, 'G').toString().substring(24));
        assertEquals(List.of("Gus (0 emotes)"), rows());
        press("Gus");

        press("+ Add player 3");
        // Gus, already player 2, is hidden from player 3's picker, which leaves six.
        assertEquals("6 results, page 1 of 2", footer());
        type("gus");
        assertEquals(List.of(), rows());
        press("Cancel");
        // Reopening player 2's own slot lists Gus again, ticked as that slot's current choice.
        press("Player 2: Gus");
        type("gus");
        assertEquals(List.of("✓ Gus (0 emotes)"), rows());
    }
}
