/*
 * Exercises the main stage menu: copying the emote UUID, refreshing the catalog, the volume
 * slider, and navigating to the other screens. It also covers starting and stopping a solo
 * performance, and which buttons are active as the catalog, an invitation, a lobby and a running
 * session change. The states() string lists active labels, then " | ", then inactive ones.
 */
package com.allevel.emotestage.client;

import static org.junit.jupiter.api.Assertions.*;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StagePackets;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;

import java.util.List;

import org.junit.jupiter.api.Test;

class StageMenuTest extends ScreenSteps {
    /**
     * Returns the catalog revision the client holds for the local player, and throws if that
     * player is missing from the list.
     */
    static int localRevision() {
        return ClientPacketHandler.players().stream().filter(p -> p.playerId().equals(ExampleGame.LOCAL_ID)).findFirst().orElseThrow().catalogRevision();
    }

    @Test
    void stageMenuCopiesRefreshesSetsVolumeOpensPlaysSoloAndStops() {
        game.tick(25);
        openStage();
        assertInstanceOf(EmoteStageScreen.class, client.screen());
        assertEquals("EmoteStage", drawn().get(0));

        press("Copy emote UUID");
        // Bow is the emote the menu starts with.
        assertEquals(ExampleGame.BOW.getUuid().toString(), client.f_91068_.clipboard());
        assertEquals("Copied emote UUID " + ExampleGame.BOW.getUuid() + " to the clipboard.", TestGame.chat(client.f_91074_).get(0));
        int revision = localRevision();
        press("Refresh");
        // Each Refresh raises the revision by exactly one.
        assertEquals(revision + 1, localRevision());
        slide("Music volume", 0.75);
        // Slider position 0.75 gives 150%.
        assertEquals(150, ClientPreferences.globalVolumePercent());
        assertEquals("Music volume: 150%", label("Music volume"));

        press("Group choreography");
        assertInstanceOf(GroupStageScreen.class, client.screen());
        press("Back");
        press("Music library");
        assertInstanceOf(MusicLibraryScreen.class, client.screen());
        press("Done");
        assertInstanceOf(EmoteStageScreen.class, client.screen());

        // This click skips the ticks that press() adds, so the closed screen is checked before the
        // game runs on.
        TestGame.press(client, "Perform solo");
        assertNull(client.screen());
        game.tick(2);
        // The server's start message carries Bow as its first assignment, and Bow becomes the most
        // recent emote.
        assertEquals(ExampleGame.BOW.getUuid(), game.local.received(StagePackets.StageStartS2C.class).get(0).assignments().get(0).emote().id());
        assertEquals(ExampleGame.BOW.getUuid(), ClientPreferences.recents().get(0));

        openStage();
        press("Stop");
        assertEquals(1, game.local.received(StagePackets.StageStopS2C.class).size());
        // With no session left, Stop turns inactive and Perform solo active again.
        assertFalse(active("Stop"));
        assertTrue(active("Perform solo"));
        press("Done");
        assertNull(client.screen());
    }

    @Test
    void buttonsFollowTheCatalogTheInvitationTheLobbyAndTheSession() {
        // With Emotecraft's list empty there is no emote, so the emote button, Perform solo and
        // Copy emote UUID are inactive.
        ClientEmoteAPI.loaded().clear();
        game.tick(25);
        openStage();
        assertEquals("Group choreography,Music library,Refresh,Music volume: 100%,Done"
                + " | Your emote: —,Perform solo,Accept,Decline,Copy emote UUID,No active lobby,Stop", states());

        // Once Refresh reads the new list, the emote button and the actions that need an emote
        // turn active.
        ClientEmoteAPI.loaded().addAll(List.of(ExampleGame.WAVING, ExampleGame.BOW));
        press("Refresh");
        assertEquals("Group choreography,Music library,Your emote: Bow,Perform solo,Copy emote UUID,Refresh,Music volume: 100%,Done"
                + " | Accept,Decline,No active lobby,Stop", states());

        // Alex invites Dev to perform Bow.
        TestGame.uploadCatalog(game.other, 1, List.of(TestGame.info(ExampleGame.WAVING)));
        from(game.other, new StagePackets.CreateLobbyC2S(ExampleGame.WAVING.getUuid(),
                List.of(new StagePackets.LobbyAssignment(ExampleGame.LOCAL_ID, ExampleGame.BOW.getUuid()))));
        // A pending invitation enables Accept and Decline, turns the lobby button into an
        // invitation, and locks the own emote and solo play.
        assertEquals("Group choreography,Music library,Accept,Decline,Copy emote UUID,Refresh,Open invitation (2 players),Music volume: 100%,Done"
                + " | Your emote: Bow,Perform solo,Stop", states());
        assertEquals("Alex invited you to perform Bow in a group of 2.", drawn().get(1));

        press("Accept");
        assertInstanceOf(GroupStageScreen.class, client.screen());
        press("Back");
        // Once the invitation is accepted, the lobby button opens the lobby and Accept and Decline
        // go inactive.
        assertEquals("Group choreography,Music library,Copy emote UUID,Refresh,Open lobby (2 players),Music volume: 100%,Done"
                + " | Your emote: Bow,Perform solo,Accept,Decline,Stop", states());
        press("Open lobby");
        assertInstanceOf(GroupStageScreen.class, client.screen());
        press("Back");

        from(game.other, new StagePackets.StartLobbyC2S(lastLobby(game.other).lobbyId()));
        // While the session runs, Group choreography, the emote choice and Perform solo are
        // locked, and Stop becomes active.
        assertEquals("Music library,Copy emote UUID,Refresh,Music volume: 100%,Stop,Done"
                + " | Group choreography,Your emote: Bow,Perform solo,Accept,Decline,No active lobby", states());
    }
}
