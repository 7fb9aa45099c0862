/*
 * Checks how the local client announces a group-choreography invitation and then forgets it.
 * Before each test, Alex uploads a catalog and creates a lobby that assigns the local player Bow.
 * The tests then read chat, sounds and client state. One test checks that the invitation appears
 * once and that the closed lobby states its reason. The other fills the client with a session,
 * sounds, a lobby and catalog data, and checks that logging out clears all of it.
 */
package com.allevel.emotestage.client;

import static com.allevel.emotestage.example.ExampleGame.BOW;
import static com.allevel.emotestage.example.ExampleGame.WAVING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientLobbyTest {
    @TempDir
    static Path gameDir;
    private ExampleGame game;
    private Minecraft client;

    @BeforeEach
    void boot() {
        game = ExampleGame.start(gameDir);
        client = game.client();
        game.tick(25);
        // Alex's catalog must hold Waving, the emote Alex performs as host of the lobby created
        // below.
        TestGame.uploadCatalog(game.other, 1, List.of(TestGame.info(WAVING)));
        // Alex invites the local player to perform Bow.
        TestGame.fromClient(game.other, new StagePackets.CreateLobbyC2S(WAVING.getUuid(),
                List.of(new StagePackets.LobbyAssignment(ExampleGame.LOCAL_ID, BOW.getUuid()))));
        game.tick(2);
    }

    @AfterEach
    void end() {
        game.stop();
    }

    @Test
    void aNewInvitationShowsOnceWithASoundAndAClosedLobbySaysWhy() {
        List<String> invited = List.of("Alex invited you to a group choreography: you will perform Bow in a group of 2."
                + " Open EmoteStage to answer.");
        // The invitation names the host, the local player's emote and the group size.
        assertEquals(invited, TestGame.chat(client.f_91074_));
        // Exactly one sound accompanies the invitation.
        assertEquals(List.of(SoundEvents.f_11871_), client.f_91074_.sounds());
        StageNetwork.sendToServer(new StagePackets.RequestStateC2S());
        game.tick(2);
        // After a fresh state request the chat and the sound count are unchanged, so the same
        // invitation is not announced twice.
        assertEquals(invited, TestGame.chat(client.f_91074_));
        assertEquals(1, client.f_91074_.sounds().size());
        TestGame.fromClient(game.other, new StagePackets.StopC2S());
        game.tick(2);
        assertNull(ClientPacketHandler.lobby());
        assertEquals("[EmoteStage] The host cancelled the lobby.", TestGame.chat(client.f_91074_).get(1));
        game.stop();
    }

    @Test
    void loggingOutClearsEverythingAndStopsEverySound() throws Exception {
        // Sam, a third player, performs Waving next to the local player, who is waiting in Alex's lobby.
        ServerPlayer sam = game.server.join("Sam", UUID.randomUUID(), Level.OVERWORLD, 6.5, 64, 0.5);
        // Sam needs Waving in his catalog before his solo request, and the tick lets the upload
        // take effect.
        TestGame.uploadCatalog(sam, 1, List.of(TestGame.info(WAVING)));
        game.tick(1);
        TestGame.fromClient(sam, new StagePackets.SoloC2S(WAVING.getUuid()));
        // Ticks as many times as needed until Sam's stage cue is playing.
        Stage.tickUntil(game, () -> !Stage.sounds(game).isEmpty());
        Stage.player(game, game.other).startEmote(WAVING);
        Stage.assignLocalTrack(gameDir, BOW);
        ClientMusicManager.preview(ClientMusicLibrary.tracks().get(0));
        game.tick(1);
        List<FollowingSound> sounds = Stage.sounds(game);
        // Three sounds: Sam's stage cue, Alex's automatic Waving music and the preview of the
        // first library track.
        assertEquals(3, sounds.size());
        assertTrue(ClientPacketHandler.lobby() != null && !ClientPacketHandler.players().isEmpty());

        // game.stop logs the client out first and then stops the server.
        game.stop();
        assertTrue(sounds.stream().allMatch(FollowingSound::isStopped));
        assertNull(ClientPacketHandler.lobby());
        assertTrue(ClientPacketHandler.players().isEmpty());
        assertTrue(ClientCatalog.infos().isEmpty());
        // Sam's session had held back automatic music for his Waving, and that hold is also gone
        // after logout.
        assertFalse(ClientStageManager.suppressesAutomatic(sam.m_20148_(), WAVING.getUuid()));
    }
}
