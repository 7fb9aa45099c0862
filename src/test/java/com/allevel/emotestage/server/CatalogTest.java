/*
 * Checks how the server handles emote catalogs. It covers the catalog the local client advertises
 * at boot, chunked uploads from another player's client where the revision decides which upload
 * wins, and fetching another player's catalog back through the client handler. Each test starts
 * from a fresh BootedGame, so Dev has advertised three emotes and Alex starts at revision 0 with
 * none. Player lists are compared as a one-line summary string.
 */
package com.allevel.emotestage.server;

import static com.allevel.emotestage.TestGame.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.client.ClientPacketHandler;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StagePackets;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class CatalogTest extends BootedGame {
    /** Uploaded in descending id order, which no sort by id or name gives. */
    private static final List<EmoteInfo> MANY = IntStream.range(0, 170)
            .mapToObj(i -> new EmoteInfo(new UUID(7, 170 - i), "Emote " + i, i, 20, false)).toList();

    /** Dev's revision counts on across the games of this JVM, so it is left out. */
    private static String summaries(StagePackets.PlayersS2C list) {
        // Builds strings such as "[Dev n3, Alex r0 n0]": the name, then r and the revision for
        // anyone but Dev, then n and the emote count, in the order the server listed the players.
        return list.players().stream().map(p -> p.playerName() + (p.playerName().equals("Dev") ? "" : " r" + p.catalogRevision()) + " n" + p.emoteCount()).toList().toString();
    }

    /**
     * Sends one of two chunks of MANY as Alex. Chunk 0 holds emotes 0 to 159 and chunk 1 holds 160
     * to 169, so the sizes are 160 and 10 with a chunk count of 2; the send then ticks twice.
     */
    private void uploadMany(int revision, int chunkIndex) {
        send(alex, new StagePackets.CatalogChunkC2S(revision, chunkIndex, 2, MANY.subList(chunkIndex * 160, chunkIndex == 0 ? 160 : 170)));
    }

    @Test
    void clientAdvertisesItsCatalogAndEveryoneGetsThePlayerList() {
        // Booted and ticked 25 times: the client sent its three emotes 20 ticks after login.
        assertEquals("[Dev n3, Alex r0 n0]", summaries(last(alex, StagePackets.PlayersS2C.class)));
        assertEquals("[Dev n3, Alex r0 n0]", summaries(last(dev, StagePackets.PlayersS2C.class)));
        assertEquals(1, last(dev, StagePackets.TracksS2C.class).tracks().size());
        assertEquals(3, ClientPacketHandler.players().get(0).emoteCount());
    }

    @Test
    void chunksAreAssembledAndAnOlderRevisionIsIgnored() {
        // Chunk 1 alone leaves the catalog incomplete, so Dev's list still shows Alex at revision
        // 0 with no emotes.
        uploadMany(2, 1);
        assertEquals("[Dev n3, Alex r0 n0]", summaries(last(dev, StagePackets.PlayersS2C.class)));
        uploadMany(2, 0);
        // Once chunk 0 arrives, the two halves become 170 emotes at revision 2. Alex still holds
        // only the boot TracksS2C, so an upload does not resend tracks.
        assertEquals("[Dev n3, Alex r2 n170]", summaries(last(dev, StagePackets.PlayersS2C.class)));
        assertEquals(1, alex.received(StagePackets.TracksS2C.class).size());

        // Revision 1 is below the stored 2, so the upload is ignored and no new list goes out.
        // Revision 3 is above it, so it replaces the 170 emotes with Waving alone.
        int lists = dev.received(StagePackets.PlayersS2C.class).size();
        upload(alex, 1, waving);
        assertEquals(lists, dev.received(StagePackets.PlayersS2C.class).size());
        upload(alex, 3, waving);
        assertEquals("[Dev n3, Alex r3 n1]", summaries(last(dev, StagePackets.PlayersS2C.class)));
    }

    @Test
    void anotherPlayersCatalogComesBackInChunks() {
        uploadMany(1, 0);
        uploadMany(1, 1);
        // Dev's client asks for Alex's catalog; two ticks let the request reach the server and the
        // chunks come back.
        ClientPacketHandler.requestCatalog(ExampleGame.OTHER_ID);
        game.tick(2);

        List<StagePackets.PlayerCatalogChunkS2C> chunks = dev.received(StagePackets.PlayerCatalogChunkS2C.class);
        // The server splits the 170 emotes again as 160 and 10. The client joins them back in
        // upload order, which is the descending-id order MANY was built in.
        assertEquals(List.of(160, 10), chunks.stream().map(chunk -> chunk.emotes().size()).toList());
        assertTrue(chunks.stream().allMatch(chunk -> chunk.chunkCount() == 2 && chunk.playerName().equals("Alex")));
        assertTrue(ClientPacketHandler.hasFreshCatalog(ExampleGame.OTHER_ID));
        assertEquals(MANY.stream().map(EmoteInfo::name).toList(),
                ClientPacketHandler.catalog(ExampleGame.OTHER_ID).stream().map(EmoteInfo::name).toList());

        // A player who is not online is refused.
        send(new StagePackets.RequestPlayerCatalogC2S(UUID.randomUUID()));
        said(dev, "player_offline");
    }
}
