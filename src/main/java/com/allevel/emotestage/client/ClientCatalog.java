/*
 * Holds the client's snapshot of its installed emotes. refresh reads them from the emotes API into
 * a UUID-keyed animation map and a name-sorted immutable list of EmoteInfo summaries.
 * refreshAndAdvertise then sends those summaries to the server in indexed chunks that share one
 * revision number. findExact and hasExact let other client code accept a remote EmoteInfo only
 * when it passes exactlyMatches against the local copy. clear empties both structures.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.EmoteStage;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ClientCatalog {
    /**
     * A LinkedHashMap, so it keeps the API's iteration order. Only infos is sorted.
     */
    private static final Map<UUID, KeyframeAnimation> ANIMATIONS = new LinkedHashMap<>();
    private static List<EmoteInfo> infos = List.of();
    private static int uploadRevision;

    public static void refreshAndAdvertise() {
        refresh();
        // The revision wraps from Integer.MAX_VALUE back to 1, so after the first upload it is
        // never 0 or negative.
        uploadRevision = uploadRevision == Integer.MAX_VALUE ? 1 : uploadRevision + 1;
        // Ceiling division with a minimum of one, so an empty catalog still goes out as a single
        // empty chunk. For example, if EMOTES_PER_CHUNK were 20, then 45 infos would give
        // (45+19)/20 = 3 chunks, holding 20, 20 and 5 infos.
        int chunks = Math.max(1, (infos.size() + StagePackets.EMOTES_PER_CHUNK - 1) / StagePackets.EMOTES_PER_CHUNK);
        for (int i = 0; i < chunks; i++) {
            int from = i * StagePackets.EMOTES_PER_CHUNK;
            int to = Math.min(infos.size(), from + StagePackets.EMOTES_PER_CHUNK);
            List<EmoteInfo> part = from >= to ? List.of() : List.copyOf(infos.subList(from, to));
            StageNetwork.sendToServer(new StagePackets.CatalogChunkC2S(uploadRevision, i, chunks, part));
        }
    }

    public static void refresh() {
        try {
            Collection<KeyframeAnimation> available = ClientEmoteAPI.clientEmoteList();
            ANIMATIONS.clear();
            List<EmoteInfo> out = new ArrayList<>();
            if (available != null) {
                for (KeyframeAnimation animation : available) {
                    // Null entries are skipped. Once MAX_EMOTES infos have been collected, every
                    // later animation is skipped as well.
                    if (animation == null || out.size() >= StagePackets.MAX_EMOTES) continue;
                    // When a UUID repeats, only its first animation is stored and listed.
                    if (ANIMATIONS.putIfAbsent(animation.getUuid(), animation) == null) out.add(infoOf(animation));
                }
            }
            out.sort(Comparator.comparing(EmoteInfo::name, String.CASE_INSENSITIVE_ORDER));
            infos = List.copyOf(out);
        } catch (RuntimeException ex) {
            EmoteStage.LOGGER.error("Falha ao ler emotes locais", ex);
            ANIMATIONS.clear();
            infos = List.of();
        }
    }

    public static EmoteInfo infoOf(KeyframeAnimation animation) {
        // The animation's hashCode is carried as one of the fields that exactlyMatches compares.
        return new EmoteInfo(animation.getUuid(), nameOf(animation), animation.hashCode(), animation.getLength(), animation.isInfinite());
    }

    public static Optional<KeyframeAnimation> findExact(EmoteInfo expected) {
        KeyframeAnimation animation = ANIMATIONS.get(expected.id());
        // The info is recomputed from the stored animation. A local emote with the same UUID but
        // different data therefore yields empty.
        return animation != null && infoOf(animation).exactlyMatches(expected) ? Optional.of(animation) : Optional.empty();
    }

    public static Optional<EmoteInfo> localInfo(UUID id) {
        return infos.stream().filter(i -> i.id().equals(id)).findFirst();
    }

    public static boolean hasExact(EmoteInfo remote) {
        // Compares against the cached infos from the last refresh, not against the live animation.
        return localInfo(remote.id()).map(remote::exactlyMatches).orElse(false);
    }

    public static List<EmoteInfo> infos() { return infos; }

    public static void clear() {
        ANIMATIONS.clear();
        infos = List.of();
    }

    private static String nameOf(KeyframeAnimation animation) {
        for (String key : List.of("name", "emote_name", "title")) {
            Object v = animation.extraData.get(key);
            if (v != null && !v.toString().isBlank()) return v.toString().trim();
        }
        // Used when none of the three extraData keys holds a non-blank value. A UUID starting
        // "1a2b3c4d" becomes "Emote 1A2B3C4D".
        return "Emote " + animation.getUuid().toString().substring(0, 8).toUpperCase(Locale.ROOT);
    }

    private ClientCatalog() {}
}
