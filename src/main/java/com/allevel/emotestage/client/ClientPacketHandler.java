/*
 * Holds the client's copy of server state for the stage feature: the player list, each player's
 * emote catalog rebuilt from chunks, and the current lobby with a locally computed deadline. It
 * also forwards stage and track packets to ClientStageManager and ClientMusicManager. Each change
 * that screens may show increments revision, which they can poll through catalogRevision. Catalogs
 * are fetched on demand by requestCatalog and flagged in loading until the chunks complete or turn
 * out stale. A catalog is discarded once the player list shows a different revision for that
 * player, or no longer lists them.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.LobbyClock;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public final class ClientPacketHandler {
    private static List<StagePackets.PlayerSummary> players = List.of();
    private static final Map<UUID, CachedCatalog> catalogs = new HashMap<>();
    /**
     * Partly received catalogs per player; handle replaces an assembly when a chunk arrives with a
     * different revision or chunk count.
     */
    private static final Map<UUID, CatalogAssembly> assemblies = new HashMap<>();
    /**
     * Players with a catalog request in flight, so requestCatalog sends at most one request per
     * player until the flag is cleared.
     */
    private static final Set<UUID> loading = new HashSet<>();
    private static StagePackets.LobbyStateS2C lobby;
    /**
     * Deadline on the local clock, derived from the remaining time the server reports rather than
     * from a server timestamp.
     */
    private static long lobbyDeadlineMillis;
    private static int revision;

    public static void handle(StagePackets.PlayersS2C message) {
        players = message.players();
        Map<UUID, Integer> current = new HashMap<>();
        players.forEach(player -> current.put(player.playerId(), player.catalogRevision()));
        // A cached catalog survives only if its player is still listed with the same revision.
        // Example: cached revision 3 and summary revision 4 drops it, and hasFreshCatalog becomes
        // false.
        catalogs.entrySet().removeIf(entry -> !current.containsKey(entry.getKey())
                || current.get(entry.getKey()) != entry.getValue().revision());
        assemblies.keySet().removeIf(id -> !current.containsKey(id));
        // Clearing the flags lets requestCatalog ask again after every player list update.
        loading.clear();
        revision++;
    }

    public static void handle(StagePackets.PlayerCatalogChunkS2C message) {
        var summary = player(message.playerId());
        // Chunks for an unlisted player or an outdated revision are ignored, and the loading flag
        // is released so a new request can be sent.
        if (summary == null || summary.catalogRevision() != message.revision()) {
            loading.remove(message.playerId());
            return;
        }
        CatalogAssembly assembly = assemblies.get(message.playerId());
        if (assembly == null || assembly.revision != message.revision()
                || assembly.chunkCount != message.chunkCount()) {
            assembly = new CatalogAssembly(message.revision(), message.chunkCount());
            assemblies.put(message.playerId(), assembly);
        }
        // A repeated chunk index keeps its first copy and is not counted twice.
        assembly.chunks.putIfAbsent(message.chunkIndex(), message.emotes());
        // Completion is judged by the number of distinct indices. A chunkCount of 0 completes at
        // once with an empty catalog; if the indices are not exactly 0 to chunkCount-1, the loop
        // below finds a gap and returns without caching.
        if (assembly.chunks.size() != assembly.chunkCount) return;

        List<EmoteInfo> combined = new ArrayList<>();
        for (int index = 0; index < assembly.chunkCount; index++) {
            List<EmoteInfo> part = assembly.chunks.get(index);
            if (part == null) return;
            // the assembled catalog is capped at 4096 emotes
            int room = StagePackets.MAX_EMOTES - combined.size();
            if (room <= 0) break;
            // Example: 4000 emotes gathered and a 200-emote part gives room 96, so only its first
            // 96 are kept and the break skips any later parts.
            combined.addAll(part.subList(0, Math.min(room, part.size())));
        }
        catalogs.put(message.playerId(), new CachedCatalog(message.revision(), List.copyOf(combined)));
        assemblies.remove(message.playerId());
        loading.remove(message.playerId());
        revision++;
    }

    public static void handle(StagePackets.LobbyStateS2C message) {
        StagePackets.LobbyStateS2C previous = lobby;
        lobby = message;
        lobbyDeadlineMillis = LobbyClock.deadlineFromRemaining(Util.m_137550_(), message.expiresInMillis());
        revision++;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;

        UUID localId = minecraft.f_91074_.m_20148_();
        StagePackets.LobbyMember local = member(message, localId);
        // The notice fires only when the local player is INVITED and there was no earlier lobby,
        // the lobby id changed, or the local player was not a member before. Repeated updates of
        // the same lobby stay quiet.
        boolean newInvitation = local != null
                && local.status() == StagePackets.LobbyStatus.INVITED
                && (previous == null
                || !previous.lobbyId().equals(message.lobbyId())
                || member(previous, localId) == null);
        if (!newInvitation) return;

        StagePackets.LobbyMember host = member(message, message.hostId());
        String hostName = host == null ? "?" : host.playerName();
        minecraft.f_91074_.m_5661_(Component.m_237110_(
                "message.emotestage.group_invited", hostName, local.emote().name(), message.members().size()), false);
        minecraft.f_91074_.m_5496_(SoundEvents.f_11871_, 0.9F, 1.15F);
    }

    public static void handle(StagePackets.LobbyClosedS2C message) {
        // A close for a different lobby id is ignored, so a late close cannot clear a newer lobby.
        if (lobby == null || !lobby.lobbyId().equals(message.lobbyId())) return;
        lobby = null;
        lobbyDeadlineMillis = 0L;
        revision++;
        Minecraft minecraft = Minecraft.m_91087_();
        // A blank reason closes the lobby without a chat message.
        if (minecraft.f_91074_ != null && !message.reason().getString().isBlank()) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("[EmoteStage] ")
                    .m_7220_(message.reason()).m_130940_(ChatFormatting.AQUA), false);
        }
    }

    public static void handle(StagePackets.StageStartS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The lobby is cleared only when the local player performs in the new stage; the stage
        // manager receives every start either way.
        if (minecraft.f_91074_ != null && message.assignments().stream().anyMatch(
                assignment -> assignment.playerId().equals(minecraft.f_91074_.m_20148_()))) {
            lobby = null;
            lobbyDeadlineMillis = 0L;
            revision++;
        }
        ClientStageManager.start(message);
    }
    public static void handle(StagePackets.StageSyncS2C message) { ClientStageManager.synchronize(message); }
    // The end of a session is a visible change too: the stage menu's Stop and Solo follow it.
    public static void handle(StagePackets.StageStopS2C message) { ClientStageManager.stop(message); revision++; }

    public static void handle(StagePackets.MessageS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237113_("[EmoteStage] ").m_7220_(message.message())
                            .m_130940_(message.error() ? ChatFormatting.RED : ChatFormatting.AQUA), false);
        }
    }

    public static void handle(StagePackets.TracksS2C message) { ClientMusicManager.setTracks(message.tracks()); }

    public static List<StagePackets.PlayerSummary> players() { return players; }
    public static List<EmoteInfo> catalog(UUID playerId) {
        CachedCatalog cached = catalogs.get(playerId);
        return cached == null ? List.of() : cached.emotes();
    }
    public static boolean hasFreshCatalog(UUID playerId) {
        var summary = player(playerId);
        var cached = catalogs.get(playerId);
        return summary != null && cached != null && cached.revision() == summary.catalogRevision();
    }
    public static boolean isLoading(UUID playerId) { return loading.contains(playerId); }
    public static void requestCatalog(UUID playerId) {
        // Requests are skipped for null ids, catalogs that are already fresh, and unlisted
        // players. loading.add returns false while a request is pending, which prevents
        // duplicates.
        if (playerId == null || hasFreshCatalog(playerId) || player(playerId) == null) return;
        if (loading.add(playerId)) {
            StageNetwork.sendToServer(new StagePackets.RequestPlayerCatalogC2S(playerId));
            revision++;
        }
    }
    public static StagePackets.LobbyStateS2C lobby() { return lobby; }
    public static long lobbySecondsRemaining() {
        return lobby == null ? 0L : LobbyClock.remainingSeconds(lobbyDeadlineMillis, Util.m_137550_());
    }
    public static StagePackets.LobbyMember localLobbyMember() {
        Minecraft minecraft = Minecraft.m_91087_();
        return lobby == null || minecraft.f_91074_ == null ? null : member(lobby, minecraft.f_91074_.m_20148_());
    }
    public static boolean hasPendingInvitation() {
        var local = localLobbyMember();
        return local != null && local.status() == StagePackets.LobbyStatus.INVITED;
    }
    public static boolean isLocalLobbyHost() {
        Minecraft minecraft = Minecraft.m_91087_();
        return lobby != null && minecraft.f_91074_ != null && lobby.hostId().equals(minecraft.f_91074_.m_20148_());
    }
    public static boolean isLobbyReady() {
        // Needs at least two members, each HOST or ACCEPTED; a single INVITED member keeps it
        // false.
        return lobby != null && lobby.members().size() >= 2 && lobby.members().stream().allMatch(member ->
                member.status() == StagePackets.LobbyStatus.HOST || member.status() == StagePackets.LobbyStatus.ACCEPTED);
    }
    public static int catalogRevision() { return revision; }
    public static void reset() {
        players = List.of(); catalogs.clear(); assemblies.clear(); loading.clear();
        // revision is incremented rather than reset, so a screen comparing against an older value
        // still sees a change.
        lobby = null; lobbyDeadlineMillis = 0L; revision++;
        ClientMusicManager.reset(); ClientStageManager.reset();
    }

    private static StagePackets.PlayerSummary player(UUID playerId) {
        return players.stream().filter(player -> player.playerId().equals(playerId)).findFirst().orElse(null);
    }

    private static StagePackets.LobbyMember member(StagePackets.LobbyStateS2C state, UUID playerId) {
        return state.members().stream().filter(member -> member.playerId().equals(playerId)).findFirst().orElse(null);
    }

    /**
     * Finished catalog tagged with the revision it was built for; hasFreshCatalog compares that
     * revision with the player list.
     */
    private record CachedCatalog(int revision, List<EmoteInfo> emotes) {}

    private static final class CatalogAssembly {
        private final int revision;
        private final int chunkCount;
        /**
         * Chunks keyed by index; revision and chunkCount identify the transfer they belong to.
         */
        private final Map<Integer, List<EmoteInfo>> chunks = new HashMap<>();

        private CatalogAssembly(int revision, int chunkCount) {
            this.revision = revision;
            this.chunkCount = chunkCount;
        }
    }

    private ClientPacketHandler() {}
}
