/*
 * Drives group lobbies end to end: a host creates a lobby that invites guests to assigned emotes,
 * the guests answer, and the host starts one session for all members. The lobby helper sends as
 * Dev, so most tests make Dev the host. The first test reverses this so the invite reaches the
 * real client, where ClientPacketHandler's lobby view can be checked. Each refusal is checked
 * through the last chat message the server sent to the player who acted.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.client.ClientPacketHandler;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class GroupStageTest extends BootedGame {
    /**
     * Member statuses in the lobby's member order.
     */
    private static List<StagePackets.LobbyStatus> statuses(StagePackets.LobbyStateS2C lobby) {
        return lobby.members().stream().map(StagePackets.LobbyMember::status).toList();
    }

    @Test
    void hostInvitesTheGuestAcceptsAndBothStartTogether() {
        // Alex hosts and invites the local player Dev to perform Bow.
        upload(alex, 1, waving);
        // Alex needs Waving in an uploaded catalog to host with it. Dev is invited to Bow, which
        // Dev's client already advertised.
        send(alex, new StagePackets.CreateLobbyC2S(waving.id(), List.of(new StagePackets.LobbyAssignment(dev.m_20148_(), bow.id()))));
        said(alex, "invites_sent", 1);
        StagePackets.LobbyStateS2C lobby = ClientPacketHandler.lobby();
        assertEquals(List.of(StagePackets.LobbyStatus.HOST, StagePackets.LobbyStatus.INVITED), statuses(lobby));
        // The invite appears in the client chat with the host name, the emote and a member count
        // of 2, and it plays one sound.
        assertTrue(TestGame.chat(game.client().f_91074_).contains(text("group_invited", "Alex", "Bow", 2)));
        assertEquals(1, game.client().f_91074_.sounds().size());

        // Dev answers from the real client, so the reply goes through StageNetwork and the
        // client's lobby view moves to ACCEPTED.
        send(new StagePackets.RespondLobbyC2S(lobby.lobbyId(), true));
        said(dev, "invite_accepted");
        said(alex, "all_accepted");
        assertEquals(List.of(StagePackets.LobbyStatus.HOST, StagePackets.LobbyStatus.ACCEPTED), statuses(ClientPacketHandler.lobby()));

        // With the countdown at its default, the start tick is 60 ticks from now. Both players get
        // an equal StageStartS2C with the host's emote listed first, and the client drops its
        // lobby view.
        long now = time();
        send(alex, new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        StagePackets.StageStartS2C start = last(dev, StagePackets.StageStartS2C.class);
        assertEquals(start, last(alex, StagePackets.StageStartS2C.class));
        assertEquals(now + 60, start.startGameTick());
        assertEquals(List.of(waving, bow), start.assignments().stream().map(StagePackets.PerformerEmote::emote).toList());
        said(dev, "choreography_prepared");
        // No loop warning here, unlike the Dance and Waving pair in the last test.
        assertFalse(TestGame.messages(dev).contains(text("loop_duration_warning")));
        assertNull(ClientPacketHandler.lobby());
    }

    @Test
    void creatingChecksEveryInvitedPlayer() {
        // A zero cooldown lets Dev create lobby after lobby; each refused create below is read
        // from Dev's last message.
        StageConfig.ACTION_COOLDOWN_SECONDS.set(0);
        ServerPlayer sam = join("Sam", 5.5, bow), kai = join("Kai", 6.5, bow);
        // Far stands in the Nether, a different level from the host's, which trips the distance
        // check.
        ServerPlayer far = game.server.join("Far", UUID.randomUUID(), Level.NETHER, 0.5, 64, 0.5);
        upload(far, 1, bow);
        // Inviting oneself counts as a duplicate player.
        lobby(bow, bow, dev);
        said(dev, "duplicate_players");
        send(new StagePackets.CreateLobbyC2S(bow.id(), List.of(new StagePackets.LobbyAssignment(UUID.randomUUID(), bow.id()))));
        said(dev, "selected_player_offline");
        // Alex has not uploaded Bow yet, so Alex's assigned emote is unavailable.
        lobby(bow, bow, alex);
        said(dev, "player_emote_unavailable", "Alex");
        // The host emote has a random id that Dev's catalog lacks, so it is missing.
        lobby(new EmoteInfo(UUID.randomUUID(), "x", 0, 1, false), bow, sam);
        said(dev, "host_emote_missing");
        lobby(bow, bow, far);
        said(dev, "player_too_far", "Far");
        // Sam at x 40 is too far, while x 5.5 is close enough. Kai is busy running a solo, and the
        // stop frees Kai for the full lobby below.
        sam.setPos(40, 64, 0.5);
        lobby(bow, bow, sam);
        said(dev, "player_too_far", "Sam");
        sam.setPos(5.5, 64, 0.5);
        send(kai, new StagePackets.SoloC2S(bow.id()));
        lobby(bow, bow, kai);
        said(dev, "player_busy", "Kai");
        send(kai, new StagePackets.StopC2S());

        // Six with the host is the most a group holds.
        upload(alex, 1, bow);
        ServerPlayer noa = join("Noa", 8.5, bow);
        // Dev plus five guests makes six, and each member, Noa for one, gets a state that lists
        // all six.
        lobby(bow, bow, alex, sam, kai, join("Lia", 7.5, bow), noa);
        said(dev, "invites_sent", 5);
        assertEquals(6, last(noa, StagePackets.LobbyStateS2C.class).members().size());
    }

    @Test
    void answersAreRefusedFromTheHostAndAfterTheEmoteChangedAndADeclineClosesTheLobby() {
        upload(alex, 1, bow);
        StagePackets.LobbyStateS2C lobby = lobby(waving, bow, alex);
        // Dev is the host, so Dev's own answer is refused.
        accept(dev, lobby);
        said(dev, "host_no_response");
        // Revision 2 keeps Bow's id but changes its fingerprint, so Alex's accept no longer
        // matches the emote Alex was invited to.
        upload(alex, 2, new EmoteInfo(bow.id(), "Bow", bow.fingerprint() + 1, 30, false));
        accept(alex, lobby);
        said(alex, "assigned_emote_changed");

        // Declining closes the lobby for Alex. Alex was the only guest, so Dev's lobby closes as
        // well with no guests left.
        send(alex, new StagePackets.RespondLobbyC2S(lobby.lobbyId(), false));
        assertEquals(text("invite_declined"), closed(alex));
        said(dev, "player_declined", "Alex");
        assertEquals(text("no_guests"), closed(dev));
        assertNull(ClientPacketHandler.lobby());
    }

    @Test
    void onlyTheHostStartsOnceAllAcceptedAndEveryMemberIsCheckedAgain() {
        upload(alex, 1, waving);
        StagePackets.LobbyStateS2C lobby = lobby(dance, waving, alex);
        // Starting before Alex accepts is refused, and once Alex has accepted only the host may
        // start.
        send(new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        said(dev, "wait_for_acceptance");
        accept(alex, lobby);
        send(alex, new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        said(alex, "only_host_can_start");

        // Each member is checked again at start. Alex at x 60 is too far, and a Waving upload with
        // length 41 instead of 40 counts as a changed catalog, so nothing starts.
        alex.setPos(60, 64, 0.5);
        send(new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        said(dev, "member_too_far", "Alex");
        alex.setPos(3.5, 64, 0.5);
        upload(alex, 2, new EmoteInfo(waving.id(), "Waving", waving.fingerprint(), 41, false));
        send(new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        said(dev, "member_catalog_changed", "Alex");
        assertEquals(0, dev.received(StagePackets.StageStartS2C.class).size());

        // Back to the invited emote: Dance loops and Waving does not, so both performers are warned.
        upload(alex, 3, waving);
        // Both have moved to the Nether since the lobby was made; the session starts there.
        List.of(dev, alex).forEach(performer -> performer.setLevel(game.server.m_129880_(Level.NETHER)));
        // Alex gets exactly one StageStartS2C, despite the two refused starts before it.
        send(new StagePackets.StartLobbyC2S(lobby.lobbyId()));
        assertEquals(1, alex.received(StagePackets.StageStartS2C.class).size());
        for (ServerPlayer performer : List.of(dev, alex)) {
            assertTrue(TestGame.messages(performer).contains(text("loop_duration_warning")));
        }
    }
}
