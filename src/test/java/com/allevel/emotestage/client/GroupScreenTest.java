/*
 * Drives the group choreography screen, both as the local host and as an invited player, through
 * ScreenSteps helpers that press labelled widgets and read them back. Sam joins next to the game's
 * local player and Alex. Each test uploads the catalogs, waits 25 ticks and opens the stage menu.
 * The tests follow a lobby from draft through invites, answers and start. They also check how each
 * slot picks an emote from that player's catalog, and that cancelling, declining or leaving brings
 * the draft back.
 */
package com.allevel.emotestage.client;

import static org.junit.jupiter.api.Assertions.*;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StagePackets;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GroupScreenTest extends ScreenSteps {
    /**
     * A fixed id, so the order in which the host requests catalogs can be compared against it.
     */
    static final UUID SAM_ID = UUID.fromString("5b0c3b4e-8f5e-4c1e-9d0a-000000000003");
    ServerPlayer sam;

    @BeforeEach
    void join() { sam = game.server.join("Sam", SAM_ID, Level.OVERWORLD, 2.5, 64, 0.5); }

    /** Ten other emotes, then these: a default that is not the exact match would show first. */
    static List<EmoteInfo> catalog(KeyframeAnimation... animations) {
        List<EmoteInfo> emotes = new ArrayList<>();
        // The ids new UUID(7, i) and the names Extra 1 to Extra 10 keep these ten emotes apart
        // from the three example emotes.
        for (int i = 1; i <= 10; i++) emotes.add(TestGame.info(new KeyframeAnimation(new UUID(7, i), "Extra " + i, 20, false, 0, 19)));
        // The requested emotes go last, so a slot that shows Bow found it by matching, not by
        // taking the first entry.
        Stream.of(animations).map(TestGame::info).forEach(emotes::add);
        return emotes;
    }

    @Test
    void hostDraftsTwoPlayersSendsInvitesAndStartsOnceAllAccepted() {
        // Each player gets twelve emotes, ten extras plus two, which the picker shows as "(12
        // emotes)".
        TestGame.uploadCatalog(game.other, 1, catalog(ExampleGame.DANCE, ExampleGame.BOW));
        TestGame.uploadCatalog(sam, 1, catalog(ExampleGame.WAVING, ExampleGame.BOW));
        game.tick(25);
        openStage();
        press("Group choreography");
        // The host starts with Bow, and the labels split into two groups at the bar: the local
        // player's row, the five unfilled slot rows and Send invites (0) come after it.
        assertEquals("Emote: Bow,+ Add player 2,+ Add player 3,+ Add player 4,+ Add player 5,+ Add player 6,Refresh,Back"
                + " | Dev (you)," + "Choose a player first,×,".repeat(5) + "Send invites (0)", states());

        // No tick passes between picking Alex and the next check, so the slot is still waiting for
        // Alex's catalog.
        TestGame.press(client, "+ Add player 2");
        TestGame.press(client, "Alex (12 emotes)");
        // Until the chosen player's catalog reaches the host, the slot's emote button reads
        // Loading... and is not active.
        assertFalse(active("Emote: Loading..."));
        game.tick(1);
        press("+ Add player 3");
        press("Sam (12 emotes)");
        // The host asked the server for each chosen player's catalog, in the order the players
        // were picked.
        assertEquals(List.of(ExampleGame.OTHER_ID, SAM_ID), game.local.received(StagePackets.PlayerCatalogChunkS2C.class).stream().map(StagePackets.PlayerCatalogChunkS2C::playerId).toList());
        // Both slots show Bow, matched in each player's catalog, and the invite count follows the
        // two filled slots.
        assertEquals("Emote: Bow,Player 2: Alex,Emote: Bow,×,Player 3: Sam,Emote: Bow,×,+ Add player 4,+ Add player 5,+ Add player 6,Send invites (2),Refresh,Back"
                + " | Dev (you)," + "Choose a player first,×,".repeat(2) + "Choose a player first,×", states());

        press("Send invites (2)");
        // The members list the host first, then the invitees in slot order.
        assertEquals(List.of("Dev", "Alex", "Sam"), lastLobby(sam).members().stream().map(StagePackets.LobbyMember::playerName).toList());
        assertTrue(lastLobby(sam).members().stream().allMatch(m -> m.emote().id().equals(ExampleGame.BOW.getUuid())));
        assertEquals("Cancel lobby,Back | Dev (Host),Emote: Bow,Alex (Invited),Emote: Bow,Sam (Invited),Emote: Bow,"
                + "Slot 4: empty,Slot 5: empty,Slot 6: empty,Start choreography", states());
        // Three players with two answers pending, and the invite expires in 30 seconds.
        assertEquals("3 players, 2 still to accept. The invite expires in 30 seconds.", drawn().get(1));

        from(game.other, new StagePackets.RespondLobbyC2S(lastLobby(game.other).lobbyId(), true));
        // One acceptance out of two keeps Start choreography inactive.
        assertFalse(active("Start choreography"));
        from(sam, new StagePackets.RespondLobbyC2S(lastLobby(sam).lobbyId(), true));
        assertEquals("All 3 players are ready! Start within 30 seconds.", drawn().get(1));
        press("Start choreography");
        // Starting closes the screen.
        assertNull(client.screen());
        // Every member, the host included, gets an assignment, which makes three.
        assertEquals(3, game.local.received(StagePackets.StageStartS2C.class).get(0).assignments().size());
        assertTrue(ClientStageManager.hasLocalSession());
    }

    @Test
    void slotEmotesComeFromThePlayersCatalogAndEmptySlotsDropOut() {
        // Alex uploads Waving and Dance ahead of the ten extras, so no entry is Bow.
        TestGame.uploadCatalog(game.other, 1, Stream.concat(Stream.of(ExampleGame.WAVING, ExampleGame.DANCE).map(TestGame::info), catalog().stream()).toList());
        TestGame.uploadCatalog(sam, 1, List.of());
        game.tick(25);
        openStage();
        press("Group choreography");
        press("+ Add player 2");
        press("Sam");
        // Sam has no emote to offer, so his slot shows a dash and stays inactive, and so does Send
        // invites (1), even though one slot is filled.
        assertFalse(active("Emote: —"));
        assertFalse(active("Send invites (1)"));
        // × removes Sam's row, so Alex is picked into the next slot.
        press("×");
        press("+ Add player 3");
        press("Alex");
        // None of Alex's emotes matches the host's Bow: the slot takes the first one uploaded.
        assertEquals("Emote: Waving", client.screen().widgets().get(6).getMessage().getString());
        // Opens the emote picker for Alex's slot, as the title checked next shows.
        press("Emote:", 1);
        assertEquals("Choose an emote for Alex", drawn().get(0));
        press("Dance");
        assertEquals("Emote: Dance", client.screen().widgets().get(6).getMessage().getString());
        press("Send invites (1)");
        // Index 1 is Alex, after the host, and the invite carries the emote picked on the screen.
        assertEquals("Dance", lastLobby(game.other).members().get(1).emote().name());
    }

    @Test
    void hostCancelsTheLobbyAndTheDraftComesBack() {
        TestGame.uploadCatalog(game.other, 1, List.of(TestGame.info(ExampleGame.BOW)));
        game.tick(25);
        openStage();
        press("Group choreography");
        press("+ Add player 2");
        press("Alex");
        press("Send invites (1)");
        press("Cancel lobby");
        // Alex, the only invitee, is told why the lobby closed.
        assertEquals("The host cancelled the lobby.", game.other.received(StagePackets.LobbyClosedS2C.class).get(0).reason().getString());
        // The draft comes back with Alex still in it, so the invite button is active again.
        assertTrue(active("Send invites (1)"));
    }

    @Test
    void invitedPlayerAcceptsOrDeclinesAndAnAcceptedMemberLeaves() {
        TestGame.uploadCatalog(game.other, 1, List.of(TestGame.info(ExampleGame.WAVING)));
        game.tick(25);
        StagePackets.CreateLobbyC2S invite = new StagePackets.CreateLobbyC2S(ExampleGame.WAVING.getUuid(),
                List.of(new StagePackets.LobbyAssignment(ExampleGame.LOCAL_ID, ExampleGame.BOW.getUuid())));
        // Alex hosts with Waving and assigns the local player Bow.
        from(game.other, invite);
        assertEquals("Alex invited you to a group choreography: you will perform Bow in a group of 2. Open EmoteStage to answer.",
                TestGame.chat(client.f_91074_).get(0));
        openStage();
        press("Open invitation");
        assertEquals("Accept,Decline,Back | Alex (Host),Emote: Waving,Dev (Invited),Emote: Bow,"
                + "Slot 3: empty,Slot 4: empty,Slot 5: empty,Slot 6: empty", states());
        // The invitee sees its own role, the group size and the time left to answer.
        assertEquals("Your role: Bow, in a group of 2. Answer within 30 seconds.", drawn().get(1));
        press("Decline");
        // Index 1 of Alex's server messages is the decline notice.
        assertEquals("Dev declined the invite.", TestGame.messages(game.other).get(1));
        // After declining, the screen returns to a draft that the local player can fill.
        assertTrue(active("+ Add player 2"));

        // Sending the same invite again opens a new lobby for the local player to accept.
        from(game.other, invite);
        press("Accept");
        // An accepted member has no start button and waits for the host.
        assertEquals("Leave lobby,Back | Alex (Host),Emote: Waving,Dev (Accepted),Emote: Bow,"
                + "Slot 3: empty,Slot 4: empty,Slot 5: empty,Slot 6: empty,Waiting for the host...", states());
        press("Leave lobby");
        // Alex received one closing for each lobby: the one declined and the one left.
        assertEquals(2, game.other.received(StagePackets.LobbyClosedS2C.class).size());
        assertNull(ClientPacketHandler.lobby());
        assertTrue(active("+ Add player 2"));
    }
}
