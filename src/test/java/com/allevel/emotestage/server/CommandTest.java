/*
 * Runs the emotestage command through the server's dispatcher, either as a player or as a source
 * with no player, at a chosen permission level. It then checks the reply text the source records
 * and the packets that follow. run keeps the last source in a field, so feedback reads that
 * source's latest reply and has to follow a run that replied.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.TestGame;
import com.allevel.emotestage.network.StagePackets;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CommandTest extends BootedGame {
    private CommandSourceStack source;

    private int run(ServerPlayer player, int permission, String command) throws CommandSyntaxException {
        source = game.server.commandSource(player, permission);
        return game.server.getCommands().execute(command, source);
    }

    private String feedback() {
        return source.feedback().get(source.feedback().size() - 1).getString();
    }

    @Test
    void statusStopAndReloadTracks() throws CommandSyntaxException {
        // With no session, status reports idle along with Dev's three emotes and returns 1;
        // permission 0 is enough.
        assertEquals(1, run(dev, 0, "emotestage status"));
        assertEquals(text("status_idle", 3), feedback());

        send(new StagePackets.SoloC2S(dance.id()));
        // A leading slash works too. The status names the running session, and the same text also
        // reaches Dev's chat.
        run(dev, 0, "/emotestage status");
        String session = last(dev, StagePackets.StageStartS2C.class).sessionId().toString();
        assertEquals(text("status_session", 3, session), feedback());
        assertTrue(TestGame.chat(dev).contains(feedback()));

        // Stop ends Dev's solo session, and one tick later Alex, as a viewer, is told that a
        // participant stopped it.
        run(dev, 0, "emotestage stop");
        game.tick(1);
        assertEquals(text("session_stopped_by_participant"), stopped(alex));

        // At level 2 with no player, reloadtracks reloads the one demo track and returns the
        // count. It also resends TracksS2C, so Dev now has two.
        assertEquals(1, run(null, 2, "emotestage reloadtracks"));
        assertEquals(text("tracks_reloaded", 1), feedback());
        assertEquals(2, dev.received(StagePackets.TracksS2C.class).size());
    }

    @Test
    void statusInALobbyAndTheCommandsRefusals() throws CommandSyntaxException {
        upload(alex, 1, bow);
        StagePackets.LobbyStateS2C lobby = lobby(waving, bow, alex);
        run(alex, 0, "emotestage status");
        assertEquals(text("status_lobby", 1, lobby.lobbyId(), 2), feedback());

        // Level 1 is too low for reloadtracks, and status from a source with no player fails; the
        // last source records no feedback.
        assertThrows(CommandSyntaxException.class, () -> run(dev, 1, "emotestage reloadtracks"));
        assertThrows(CommandSyntaxException.class, () -> run(null, 4, "emotestage status"));
        assertTrue(source.feedback().isEmpty());
    }
}
