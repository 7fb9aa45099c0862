/*
 * Keeps the server side of shared emote performances: per-player emote catalogs uploaded in
 * chunks, invitation lobbies, and running sessions that nearby players are told to render. All
 * state lives in static maps keyed by UUID, so every entry point must keep the reverse indexes
 * LOBBY_BY_PLAYER and BY_PLAYER consistent with LOBBIES and SESSIONS. A group performance moves
 * from createLobby through respondToLobby to startLobby, which releases the lobby and hands the
 * rechecked performers to begin; startSolo goes straight to begin. tick expires stale uploads and
 * lobbies, refreshes viewers and heartbeats, and ends timed sessions, while disconnect and clear
 * tear state down.
 */
package com.allevel.emotestage.server;

import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.LobbyClock;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;
import com.allevel.emotestage.track.TrackCue;
import com.allevel.emotestage.track.TrackRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static entry points.
 */
public final class StageService {
    /**
     * Last fully assembled catalog per player; a player with no entry reads as
     * CatalogSnapshot.EMPTY, revision 0 with no emotes.
     */
    private static final Map<UUID, CatalogSnapshot> CATALOGS = new HashMap<>();
    /**
     * At most one catalog upload in progress per player; it is replaced when a newer revision or a
     * different chunk count arrives, and tick drops it 30,000 ms after it started.
     */
    private static final Map<UUID, CatalogUpload> CATALOG_UPLOADS = new HashMap<>();
    /**
     * Lobbies by lobby id; LOBBY_BY_PLAYER maps every member, host included, to the same Lobby
     * object, and removals use the two-argument remove so a stale lobby never unmaps a player from
     * a newer one.
     */
    private static final Map<UUID, Lobby> LOBBIES = new HashMap<>();
    private static final Map<UUID, Lobby> LOBBY_BY_PLAYER = new HashMap<>();
    /**
     * Reverse index from each performer to its running session; SESSIONS below holds the same
     * sessions by session id.
     */
    private static final Map<UUID, Session> BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Clock value of each player's last lobby creation, lobby start or solo start, read by canAct
     * for the cooldown.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

    /**
     * Stores one chunk of a player's catalog upload and, once every chunk of that revision is
     * present, replaces the player's snapshot, resends the uploader's state and gives every online
     * player a fresh player list.
     */
    public static void updateCatalog(ServerPlayer player, StagePackets.CatalogChunkC2S packet) {
        // The chunk count must lie in 1..4096 and the index inside it; any other chunk is ignored
        // without an error.
        if (packet.chunkCount() < 1 || packet.chunkCount() > 4096
                || packet.chunkIndex() < 0 || packet.chunkIndex() >= packet.chunkCount()) {
            return;
        }
        CatalogSnapshot currentSnapshot = CATALOGS.get(player.m_20148_());
        CatalogUpload upload = CATALOG_UPLOADS.get(player.m_20148_());
        // Only revisions strictly newer than the stored snapshot count: with revision 5 stored, a
        // revision-5 chunk is dropped.
        if (currentSnapshot != null && packet.revision() <= currentSnapshot.revision()) {
            return;
        }
        // A chunk older than the upload in progress is stale: while revision 7 is being collected,
        // a revision-6 chunk is ignored.
        if (upload != null && packet.revision() < upload.revision) {
            return;
        }
        // A newer revision, or the same revision announced with a different chunk count, starts
        // over and discards collected chunks; startedAt is reset, which restarts the 30-second
        // expiry in tick.
        if (upload == null || upload.revision != packet.revision() || upload.chunkCount != packet.chunkCount()) {
            upload = new CatalogUpload(packet.revision(), packet.chunkCount(), Util.m_137550_());
            CATALOG_UPLOADS.put(player.m_20148_(), upload);
        }
        // A repeated chunk index keeps the first copy and leaves emoteCount unchanged.
        if (!upload.chunks.containsKey(packet.chunkIndex())) {
            List<EmoteInfo> received = packet.emotes();
            // room is how many emotes still fit under MAX_EMOTES across the whole upload; when it
            // is 0 the chunk is still stored as an empty list, so the upload can still complete.
            int room = Math.max(0, StagePackets.MAX_EMOTES - upload.emoteCount);
            if (received.size() > room) {
                received = new ArrayList<>(received.subList(0, room));
            }
            upload.emoteCount += received.size();
            upload.chunks.put(packet.chunkIndex(), received);
        }
        // Completion counts distinct indexes; since every stored index lies in 0..chunkCount-1, an
        // equal size means each index is present.
        if (upload.chunks.size() != upload.chunkCount) {
            return;
        }

        // All chunks arrived: assemble them in order, capped at 4096 emotes
        LinkedHashMap<UUID, EmoteInfo> emotes = new LinkedHashMap<>();
        for (int chunkIndex = 0; chunkIndex < upload.chunkCount; chunkIndex++) {
            List<EmoteInfo> chunkEmotes = upload.chunks.get(chunkIndex);
            if (chunkEmotes == null) {
                return;
            }
            for (EmoteInfo emote : chunkEmotes) {
                // Null entries are skipped, and an emote id seen in an earlier chunk keeps its
                // first EmoteInfo through putIfAbsent.
                if (emote == null || emotes.size() >= StagePackets.MAX_EMOTES) {
                    continue;
                }
                emotes.putIfAbsent(emote.id(), emote);
            }
        }

        // The two-argument remove drops the upload only while it is still the one mapped for this
        // player.
        CATALOG_UPLOADS.remove(player.m_20148_(), upload);
        // The snapshot holds an unmodifiable view that keeps the upload order.
        CATALOGS.put(player.m_20148_(), new CatalogSnapshot(upload.revision, Collections.unmodifiableMap(emotes)));
        sendState(player);
        // Passing null as the leaving id means no player is filtered out of the broadcast.
        broadcastPlayerLists(player.f_8924_, null);
    }

    /**
     * Sends a player the player list, the track bindings and, when they belong to a lobby, its
     * state, in that order.
     */
    public static void sendState(ServerPlayer player) {
        sendPlayerList(player, null);
        sendTracks(player);
        Lobby lobby = LOBBY_BY_PLAYER.get(player.m_20148_());
        if (lobby != null) {
            StageNetwork.sendTo(player, lobby.packet());
        }
    }

    /**
     * Streams the target's snapshot to the requester as PlayerCatalogChunkS2C packets carrying the
     * target's name, revision, chunk index and chunk count. An offline target gets an error; an
     * online target with no catalog yields one empty chunk at revision 0.
     */
    public static void sendCatalog(ServerPlayer requester, UUID targetId) {
        ServerPlayer target = requester.f_8924_.m_6846_().m_11259_(targetId);
        if (target == null) {
            error(requester, "message.emotestage.player_offline");
            return;
        }
        CatalogSnapshot snapshot = CATALOGS.getOrDefault(targetId, CatalogSnapshot.EMPTY);
        List<EmoteInfo> emotes = List.copyOf(snapshot.emotes().values());
        // Sent in chunks of 160 emotes; an empty catalog still yields one chunk
        int chunkCount = Math.max(1, (emotes.size() + StagePackets.EMOTES_PER_CHUNK - 1) / StagePackets.EMOTES_PER_CHUNK);
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            // For 161 emotes chunkCount is (161 + 159) / 160 = 2, and chunk 1 covers 160 up to
            // min(161, 320) = 161, a single emote.
            int from = chunkIndex * StagePackets.EMOTES_PER_CHUNK;
            int to = Math.min(emotes.size(), from + StagePackets.EMOTES_PER_CHUNK);
            // With an empty catalog from and to are both 0, so the one chunk is an empty list.
            List<EmoteInfo> chunkEmotes = from >= to ? List.of() : emotes.subList(from, to);
            StageNetwork.sendTo(requester, new StagePackets.PlayerCatalogChunkS2C(
                    targetId,
                    target.m_36316_().getName(),
                    snapshot.revision(),
                    chunkIndex,
                    chunkCount,
                    chunkEmotes
            ));
        }
    }

    /**
     * Validates a host's request and opens a lobby with the host already accepted and each guest
     * invited. Checks run in order: cooldown, host not in a lobby or session, host emote in the
     * host's catalog, then per guest: not the host or repeated, online, not busy, in the same
     * dimension within MAX_DISTANCE, and the assigned emote in that guest's own catalog. The first
     * failure sends one error to the host and registers nothing.
     */
    public static void createLobby(ServerPlayer host, UUID hostEmoteId, List<StagePackets.LobbyAssignment> requestedGuests) {
        if (!canAct(host)) {
            return;
        }
        if (isBusy(host)) {
            error(host, "message.emotestage.already_busy");
            return;
        }
        EmoteInfo hostEmote = catalogEmote(host.m_20148_(), hostEmoteId).orElse(null);
        if (hostEmote == null) {
            error(host, "message.emotestage.host_emote_missing");
            return;
        }

        LinkedHashMap<UUID, LobbyEntry> members = new LinkedHashMap<>();
        members.put(host.m_20148_(), new LobbyEntry(host.m_20148_(), host.m_36316_().getName(), hostEmote, true));
        for (StagePackets.LobbyAssignment request : requestedGuests) {
            UUID guestId = request.playerId();
            if (guestId.equals(host.m_20148_()) || members.containsKey(guestId)) {
                error(host, "message.emotestage.duplicate_players");
                return;
            }
            ServerPlayer guest = host.f_8924_.m_6846_().m_11259_(guestId);
            if (guest == null) {
                error(host, "message.emotestage.selected_player_offline");
                return;
            }
            if (isBusy(guest)) {
                error(host, "message.emotestage.player_busy", guest.m_36316_().getName());
                return;
            }
            if (!samePlace(host, guest)) {
                error(host, "message.emotestage.player_too_far", guest.m_36316_().getName());
                return;
            }
            // The assigned emote is looked up in the guest's catalog, and that copy is what
            // respondToLobby and startLobby later compare with exactlyMatches.
            EmoteInfo assignedEmote = catalogEmote(guestId, request.emoteId()).orElse(null);
            if (assignedEmote == null) {
                error(host, "message.emotestage.player_emote_unavailable", guest.m_36316_().getName());
                return;
            }
            members.put(guestId, new LobbyEntry(guestId, guest.m_36316_().getName(), assignedEmote, false));
        }
        // The host counts toward the size: an empty guest list leaves one member and fails here,
        // as does a total above MAX_PERFORMERS.
        if (members.size() < 2 || members.size() > StagePackets.MAX_PERFORMERS) {
            error(host, "message.emotestage.group_size_invalid");
            return;
        }

        // With an INVITE_TIMEOUT_SECONDS of 30, the lobby expires at now + 30,000 on the
        // Util.m_137550_ clock.
        long now = Util.m_137550_();
        Lobby lobby = new Lobby(
                UUID.randomUUID(),
                host.m_20148_(),
                members,
                now + StageConfig.INVITE_TIMEOUT_SECONDS.get() * 1000L
        );
        LOBBIES.put(lobby.id, lobby);
        // Every member is indexed before the broadcast so their responses and stop requests can
        // find the lobby.
        members.keySet().forEach(playerId -> LOBBY_BY_PLAYER.put(playerId, lobby));
        // The cooldown starts only once a lobby has actually been created; failed requests leave
        // it untouched.
        LAST_ACTION.put(host.m_20148_(), now);
        broadcastLobby(host.f_8924_, lobby);
        // The count sent excludes the host, e.g. three members report two invites.
        info(host, "message.emotestage.invites_sent", members.size() - 1);
    }

    /**
     * Applies a guest's answer to the invitation named by lobbyId. The lobby must be the one the
     * player is indexed under and not past expiresAtMillis, and the host cannot answer. Declining
     * removes the guest; accepting rechecks the host, sessions, distance and the assigned emote
     * before marking the entry accepted.
     */
    public static void respondToLobby(ServerPlayer player, UUID lobbyId, boolean accepted) {
        Lobby lobby = LOBBY_BY_PLAYER.get(player.m_20148_());
        // A lobby past its expiry is refused here even if tick has not cancelled it yet.
        if (lobby == null || !lobby.id.equals(lobbyId) || lobby.expiresAtMillis < Util.m_137550_()) {
            error(player, "message.emotestage.no_valid_invite");
            return;
        }
        if (lobby.hostId.equals(player.m_20148_())) {
            error(player, "message.emotestage.host_no_response");
            return;
        }
        LobbyEntry member = lobby.members.get(player.m_20148_());
        if (member == null) {
            error(player, "message.emotestage.not_lobby_member");
            return;
        }
        // A decline sends the guest a LobbyClosedS2C, tells the host, and cancels the lobby once
        // only the host remains; otherwise the remaining members get the updated state.
        if (!accepted) {
            removeLobbyMember(player.f_8924_, lobby, player.m_20148_(), tr("message.emotestage.invite_declined"));
            ServerPlayer host = player.f_8924_.m_6846_().m_11259_(lobby.hostId);
            if (host != null) {
                error(host, "message.emotestage.player_declined", player.m_36316_().getName());
            }
            if (lobby.members.size() < 2) {
                cancelLobby(player.f_8924_, lobby, tr("message.emotestage.no_guests"));
            } else {
                broadcastLobby(player.f_8924_, lobby);
            }
            return;
        }

        ServerPlayer host = player.f_8924_.m_6846_().m_11259_(lobby.hostId);
        // An offline host cancels the lobby for every member instead of leaving it waiting until
        // expiry.
        if (host == null) {
            cancelLobby(player.f_8924_, lobby, tr("message.emotestage.host_offline"));
            return;
        }
        if (BY_PLAYER.containsKey(player.m_20148_()) || BY_PLAYER.containsKey(host.m_20148_())) {
            error(player, "message.emotestage.participant_in_session");
            return;
        }
        if (!samePlace(host, player)) {
            error(player, "message.emotestage.too_far_from_host");
            return;
        }
        // The guest may have uploaded a new catalog since the invite; unless the same emote id is
        // still present and matches the stored copy, accepted stays false.
        EmoteInfo currentEmote = catalogEmote(player.m_20148_(), member.emote.id()).orElse(null);
        if (currentEmote == null || !currentEmote.exactlyMatches(member.emote)) {
            error(player, "message.emotestage.assigned_emote_changed");
            return;
        }
        // ready() turns true when the last guest accepts; the host is told, but the session still
        // waits for startLobby.
        member.accepted = true;
        broadcastLobby(player.f_8924_, lobby);
        info(player, "message.emotestage.invite_accepted");
        if (lobby.ready()) {
            info(host, "message.emotestage.all_accepted");
        }
    }

    /**
     * Starts a ready lobby for its host. Each member is rechecked at start time: online, not in a
     * session, near the host in the same dimension, and holding the same emote; the first failure
     * sends an error and leaves the lobby open so the host can retry. An expired lobby is
     * cancelled for everyone instead.
     */
    public static void startLobby(ServerPlayer host, UUID lobbyId) {
        Lobby lobby = LOBBY_BY_PLAYER.get(host.m_20148_());
        if (lobby == null || !lobby.id.equals(lobbyId)) {
            error(host, "message.emotestage.not_in_lobby");
            return;
        }
        if (!lobby.hostId.equals(host.m_20148_())) {
            error(host, "message.emotestage.only_host_can_start");
            return;
        }
        if (lobby.expiresAtMillis < Util.m_137550_()) {
            cancelLobby(host.f_8924_, lobby, tr("message.emotestage.lobby_expired"));
            return;
        }
        if (!lobby.ready()) {
            error(host, "message.emotestage.wait_for_acceptance");
            return;
        }
        // Performers follow the members map's insertion order, so the host comes first and becomes
        // the anchor in begin; every start offset is 0.
        List<StagePackets.PerformerEmote> performers = new ArrayList<>(lobby.members.size());
        for (LobbyEntry member : lobby.members.values()) {
            ServerPlayer performer = host.f_8924_.m_6846_().m_11259_(member.playerId);
            if (performer == null) {
                error(host, "message.emotestage.member_offline", member.playerName);
                return;
            }
            if (BY_PLAYER.containsKey(member.playerId)) {
                error(host, "message.emotestage.member_in_session", member.playerName);
                return;
            }
            if (!samePlace(host, performer)) {
                error(host, "message.emotestage.member_too_far", member.playerName);
                return;
            }
            EmoteInfo currentEmote = catalogEmote(member.playerId, member.emote.id()).orElse(null);
            if (currentEmote == null || !currentEmote.exactlyMatches(member.emote)) {
                error(host, "message.emotestage.member_catalog_changed", member.playerName);
                return;
            }
            performers.add(new StagePackets.PerformerEmote(member.playerId, currentEmote, 0));
        }

        // releaseLobby unmaps the members without sending closure packets; the stage start packets
        // from begin follow instead.
        releaseLobby(lobby);
        LAST_ACTION.put(host.m_20148_(), Util.m_137550_());
        // The members were just checked to be where the host is now, which may not be where the
        // lobby was created.
        begin(host.f_8924_, host.m_9236_().m_46472_(), performers);
    }

    /**
     * Applies the same cooldown and busy checks as createLobby, then begins a one-performer
     * session with the player's own emote at offset 0; a missing emote tells the player to
     * refresh.
     */
    public static void startSolo(ServerPlayer player, UUID emoteId) {
        if (!canAct(player)) {
            return;
        }
        if (isBusy(player)) {
            error(player, "message.emotestage.already_busy");
            return;
        }
        EmoteInfo emote = catalogEmote(player.m_20148_(), emoteId).orElse(null);
        if (emote == null) {
            error(player, "message.emotestage.emote_not_found_refresh");
            return;
        }
        LAST_ACTION.put(player.m_20148_(), Util.m_137550_());
        begin(player.f_8924_, player.m_9236_().m_46472_(), List.of(new StagePackets.PerformerEmote(player.m_20148_(), emote, 0)));
    }

    /**
     * Builds and registers a session for 1..MAX_PERFORMERS performers. The first performer is the
     * anchor: COUNTDOWN_TICKS is added to the game time of that player's level, read with
     * m_46467_, to get startTick, and an offline anchor aborts with nothing sent. It then picks a
     * cue, derives endTick, registers the session, sends start packets and the first heartbeat,
     * and warns about mismatched loops.
     */
    private static void begin(MinecraftServer server, ResourceKey<Level> dimension, List<StagePackets.PerformerEmote> rawPerformers) {
        if (rawPerformers.isEmpty() || rawPerformers.size() > StagePackets.MAX_PERFORMERS) {
            return;
        }
        UUID sessionId = UUID.randomUUID();
        ServerPlayer anchor = server.m_6846_().m_11259_(rawPerformers.get(0).playerId());
        if (anchor == null) {
            return;
        }
        long startTick = anchor.m_9236_().m_46467_() + StageConfig.COUNTDOWN_TICKS.get();

        // The cue comes from the first performer, in list order, whose emote has a TrackRegistry
        // entry by id and name; later matches are ignored.
        TrackCue cue = rawPerformers.stream()
                .map(StagePackets.PerformerEmote::emote)
                .map(emote -> TrackRegistry.find(emote.id(), emote.name()))
                .flatMap(Optional::stream)
                .findFirst()
                .orElse(null);

        boolean endless = rawPerformers.stream().anyMatch(value -> value.emote().looping());
        // Each performer's effective length is emote length plus start offset. With startTick
        // 1,000, emotes of 40 and 60 ticks and an 80-tick cue, the maximum is 80 and endTick
        // becomes 1,080; any looping emote makes it 0.
        int maxEffectiveDuration = rawPerformers.stream()
                .mapToInt(value -> value.emote().lengthTicks() + value.startOffsetTicks())
                .max()
                .orElse(0);
        // A cue with a positive duration can only lengthen the session, and a looping cue with
        // zero duration makes it endless.
        if (cue != null) {
            if (cue.durationTicks() > 0) {
                maxEffectiveDuration = Math.max(maxEffectiveDuration, cue.durationTicks());
            }
            if (cue.looping() && cue.durationTicks() == 0) {
                endless = true;
            }
        }
        // An end tick of 0 means the session runs until stopped
        long endTick = endless || maxEffectiveDuration <= 0 ? 0L : startTick + maxEffectiveDuration;
        List<UUID> performerIds = rawPerformers.stream().map(StagePackets.PerformerEmote::playerId).toList();

        int resyncTolerance = StageConfig.RESYNC_TOLERANCE_TICKS.get();
        // The hard threshold is kept above the tolerance: a tolerance of 5 with a configured
        // threshold of 3 gives max(6, 3) = 6.
        int hardResyncThreshold = Math.max(resyncTolerance + 1, StageConfig.HARD_RESYNC_THRESHOLD_TICKS.get());
        // The current game time is passed as nextSyncTick and is replaced below once the first
        // heartbeat has gone out.
        Session session = new Session(sessionId, dimension, List.copyOf(rawPerformers), startTick, endTick, cue,
                StageConfig.ENABLE_ACTIVE_RESYNC.get(), resyncTolerance, hardResyncThreshold, anchor.m_9236_().m_46467_());
        SESSIONS.put(sessionId, session);
        // Indexing performers before any packets go out makes the session reachable from
        // stopByPlayer and disconnect at once.
        performerIds.forEach(playerId -> BY_PLAYER.put(playerId, session));
        refreshViewers(server, session);
        // The first heartbeat reaches only the viewers just computed, and sendHeartbeat does
        // nothing when active resync is off.
        sendHeartbeat(server, session, anchor.m_9236_().m_46467_());
        session.nextSyncTick = anchor.m_9236_().m_46467_() + StageConfig.RESYNC_INTERVAL_TICKS.get();

        // mixedLoopModes is true when looping and non-looping emotes are combined;
        // distinctLoopDurations counts different lengths among looping emotes, so loops of 40 and
        // 60 ticks give 2 and every online performer gets the warning.
        boolean mixedLoopModes = rawPerformers.stream()
                .map(value -> value.emote().looping())
                .distinct()
                .count() > 1;
        long distinctLoopDurations = rawPerformers.stream()
                .filter(value -> value.emote().looping())
                .map(value -> value.emote().lengthTicks())
                .distinct()
                .count();
        if (mixedLoopModes || distinctLoopDurations > 1) {
            performerIds.stream()
                    .map(server.m_6846_()::m_11259_)
                    .filter(Objects::nonNull)
                    .forEach(player -> info(player, "message.emotestage.loop_duration_warning"));
        }
        performerIds.stream()
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .forEach(player -> info(player, "message.emotestage.choreography_prepared"));
    }

    /**
     * A running session takes priority and is ended as interrupted for everyone; otherwise a host
     * cancels the lobby, and a guest leaves it with the same shrink-or-cancel rule used for a
     * decline.
     */
    public static void stopByPlayer(ServerPlayer player) {
        Session session = BY_PLAYER.get(player.m_20148_());
        if (session != null) {
            finish(player.f_8924_, session, true, tr("message.emotestage.session_stopped_by_participant"));
            return;
        }
        Lobby lobby = LOBBY_BY_PLAYER.get(player.m_20148_());
        if (lobby == null) {
            error(player, "message.emotestage.no_active_session_or_lobby");
            return;
        }
        if (lobby.hostId.equals(player.m_20148_())) {
            cancelLobby(player.f_8924_, lobby, tr("message.emotestage.lobby_cancelled_by_host"));
        } else {
            removeLobbyMember(player.f_8924_, lobby, player.m_20148_(), tr("message.emotestage.left_lobby"));
            if (lobby.members.size() < 2) {
                cancelLobby(player.f_8924_, lobby, tr("message.emotestage.no_guests"));
            } else {
                broadcastLobby(player.f_8924_, lobby);
            }
        }
    }

    /**
     * Runs each server tick: drops uploads started more than 30,000 ms ago, cancels lobbies past
     * expiry, then for each session refreshes viewers and heartbeats on schedule and collects the
     * sessions that have ended.
     */
    public static void tick(MinecraftServer server) {
        long now = Util.m_137550_();
        CATALOG_UPLOADS.entrySet().removeIf(entry -> now - entry.getValue().startedAt > 30_000L);
        // Expired lobbies are gathered into a list first because cancelLobby removes them from
        // LOBBIES.
        List<Lobby> expiredLobbies = LOBBIES.values().stream().filter(lobby -> lobby.expiresAtMillis < now).toList();
        expiredLobbies.forEach(lobby -> cancelLobby(server, lobby, tr("message.emotestage.lobby_expired")));

        // Sessions are finished after the loop because finish removes them from SESSIONS while it
        // is being iterated; the set keeps each session once.
        Set<Session> completed = new LinkedHashSet<>();
        for (Session session : SESSIONS.values()) {
            ServerLevel level = server.m_129880_(session.dimension);
            // A session whose dimension has no level on this server is ended.
            if (level == null) {
                completed.add(session);
                continue;
            }
            long currentTick = level.m_46467_();
            // Viewers are refreshed every RESYNC_INTERVAL_TICKS even with active resync off; only
            // the heartbeat depends on that setting.
            if (currentTick >= session.nextSyncTick) {
                refreshViewers(server, session);
                if (session.activeResync) {
                    sendHeartbeat(server, session, currentTick);
                }
                session.nextSyncTick = currentTick + StageConfig.RESYNC_INTERVAL_TICKS.get();
            }
            // An endTick of 0 never completes here, so endless sessions end only through a stop
            // request, a disconnect or clear.
            if (session.endTick > 0 && currentTick >= session.endTick) {
                completed.add(session);
            }
        }
        completed.forEach(session -> finish(server, session, false, tr("message.emotestage.session_completed")));
    }

    /**
     * Removes everything held for a leaving player. A leaving host cancels the lobby; a leaving
     * guest is removed with an empty reason, the host gets their name, and the lobby shrinks or is
     * cancelled as on a decline. A session with the player is ended as interrupted for all, and
     * the other players then get a list without the leaving id.
     */
    public static void disconnect(MinecraftServer server, UUID playerId) {
        CATALOGS.remove(playerId);
        CATALOG_UPLOADS.remove(playerId);
        LAST_ACTION.remove(playerId);
        Lobby lobby = LOBBY_BY_PLAYER.get(playerId);
        if (lobby != null) {
            // The entry is read before removal so the member's name is still available for the
            // host's message.
            LobbyEntry member = lobby.members.get(playerId);
            if (lobby.hostId.equals(playerId)) {
                cancelLobby(server, lobby, tr("message.emotestage.host_disconnected"));
            } else {
                removeLobbyMember(server, lobby, playerId, Component.m_237119_());
                ServerPlayer host = server.m_6846_().m_11259_(lobby.hostId);
                if (host != null && member != null) {
                    error(host, "message.emotestage.member_left_server", member.playerName);
                }
                if (lobby.members.size() < 2) {
                    cancelLobby(server, lobby, tr("message.emotestage.no_guests"));
                } else {
                    broadcastLobby(server, lobby);
                }
            }
        }
        Session session = BY_PLAYER.get(playerId);
        if (session != null) {
            finish(server, session, true, tr("message.emotestage.session_participant_disconnected"));
        }
        broadcastPlayerLists(server, playerId);
    }

    /**
     * Ends each session and lobby with a server-stopping notice, then empties every map. Copies
     * are iterated because finish and cancelLobby remove entries from SESSIONS and LOBBIES.
     */
    public static void clear(MinecraftServer server) {
        new HashSet<>(SESSIONS.values()).forEach(session -> finish(server, session, true, tr("message.emotestage.server_stopping")));
        new HashSet<>(LOBBIES.values()).forEach(lobby -> cancelLobby(server, lobby, tr("message.emotestage.server_stopping")));
        CATALOGS.clear();
        CATALOG_UPLOADS.clear();
        LOBBIES.clear();
        LOBBY_BY_PLAYER.clear();
        BY_PLAYER.clear();
        SESSIONS.clear();
        LAST_ACTION.clear();
    }

    /**
     * A session takes precedence over a lobby, then idle; every message carries the player's
     * catalog size, 0 without a snapshot.
     */
    public static Component status(ServerPlayer player) {
        int catalogSize = CATALOGS.getOrDefault(player.m_20148_(), CatalogSnapshot.EMPTY).emotes().size();
        Session session = BY_PLAYER.get(player.m_20148_());
        if (session != null) {
            return tr("message.emotestage.status_session", catalogSize, session.id);
        }
        Lobby lobby = LOBBY_BY_PLAYER.get(player.m_20148_());
        if (lobby != null) {
            return tr("message.emotestage.status_lobby", catalogSize, lobby.id, lobby.members.size());
        }
        return tr("message.emotestage.status_idle", catalogSize);
    }

    /**
     * Reloads the track registry, resends the bindings to every online player and returns the
     * count reported by TrackRegistry.load.
     */
    public static int reloadTracks(MinecraftServer server) {
        int count = TrackRegistry.load();
        server.m_6846_().m_11314_().forEach(StageService::sendTracks);
        return count;
    }

    /**
     * Ends a session only once: the SESSIONS removal guards it, so later calls from tick,
     * disconnect or clear do nothing. The stop packet goes to current viewers and to every
     * performer, including performers not currently viewing.
     */
    private static void finish(MinecraftServer server, Session session, boolean interrupted, Component reason) {
        if (SESSIONS.remove(session.id) == null) {
            return;
        }
        // The two-argument remove unmaps a performer only while they still point at this session.
        session.assignments.stream().map(StagePackets.PerformerEmote::playerId).forEach(playerId -> BY_PLAYER.remove(playerId, session));
        StagePackets.StageStopS2C packet = new StagePackets.StageStopS2C(session.id, interrupted, reason);
        Set<UUID> targets = new HashSet<>(session.viewers);
        session.assignments.stream().map(StagePackets.PerformerEmote::playerId).forEach(targets::add);
        targets.stream().map(server.m_6846_()::m_11259_).filter(Objects::nonNull).forEach(player -> StageNetwork.sendTo(player, packet));
        session.viewers.clear();
    }

    /**
     * Recomputes who should render a session: players in its dimension who are performers or
     * within SYNC_TRACKING_RADIUS of a performer there, compared squared, so a radius of 32 allows
     * 1,024. New viewers get the start packet, players who dropped out get a non-interrupted stop
     * with an empty reason, and the stored set is then replaced.
     */
    private static void refreshViewers(MinecraftServer server, Session session) {
        List<ServerPlayer> performers = session.assignments.stream()
                .map(StagePackets.PerformerEmote::playerId)
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .filter(player -> player.m_9236_().m_46472_().equals(session.dimension))
                .toList();
        double radiusSquared = StageConfig.SYNC_TRACKING_RADIUS.get() * StageConfig.SYNC_TRACKING_RADIUS.get();
        Set<UUID> newViewers = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_9236_().m_46472_().equals(session.dimension)) {
                continue;
            }
            // A performer in another dimension is skipped by the dimension check above, so they
            // are neither a viewer nor a source for nearby players.
            boolean performer = session.assignments.stream().anyMatch(value -> value.playerId().equals(player.m_20148_()));
            boolean nearby = performer || performers.stream().anyMatch(other -> other.m_20280_(player) <= radiusSquared);
            if (nearby) {
                newViewers.add(player.m_20148_());
            }
        }
        StagePackets.StageStartS2C startPacket = session.startPacket();
        newViewers.stream()
                .filter(playerId -> !session.viewers.contains(playerId))
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .forEach(player -> StageNetwork.sendTo(player, startPacket));
        StagePackets.StageStopS2C stopPacket = new StagePackets.StageStopS2C(session.id, false, Component.m_237119_());
        session.viewers.stream()
                .filter(playerId -> !newViewers.contains(playerId))
                .map(server.m_6846_()::m_11259_)
                .filter(Objects::nonNull)
                .forEach(player -> StageNetwork.sendTo(player, stopPacket));
        session.viewers.clear();
        session.viewers.addAll(newViewers);
    }

    /**
     * Sends the session id and the given server tick to current viewers, only when active resync
     * is on.
     */
    private static void sendHeartbeat(MinecraftServer server, Session session, long serverTick) {
        if (!session.activeResync) {
            return;
        }
        StagePackets.StageSyncS2C packet = new StagePackets.StageSyncS2C(session.id, serverTick);
        session.viewers.stream().map(server.m_6846_()::m_11259_).filter(Objects::nonNull).forEach(player -> StageNetwork.sendTo(player, packet));
    }

    private static void broadcastLobby(MinecraftServer server, Lobby lobby) {
        StagePackets.LobbyStateS2C packet = lobby.packet();
        // Members who are offline are skipped without notice.
        lobby.members.keySet().stream().map(server.m_6846_()::m_11259_).filter(Objects::nonNull).forEach(player -> StageNetwork.sendTo(player, packet));
    }

    /**
     * Removes one member from the lobby and the index and sends LobbyClosedS2C only if they were a
     * member and are online. It neither checks the remaining size nor notifies the others; callers
     * do both.
     */
    private static void removeLobbyMember(MinecraftServer server, Lobby lobby, UUID playerId, Component reason) {
        LobbyEntry removed = lobby.members.remove(playerId);
        LOBBY_BY_PLAYER.remove(playerId, lobby);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (removed != null && player != null) {
            StageNetwork.sendTo(player, new StagePackets.LobbyClosedS2C(lobby.id, reason));
        }
    }

    /**
     * The LOBBIES removal makes cancellation happen once. Each member is unmapped and online
     * members are notified, then members is cleared so later size and ready checks see an empty
     * lobby.
     */
    private static void cancelLobby(MinecraftServer server, Lobby lobby, Component reason) {
        if (LOBBIES.remove(lobby.id) == null) {
            return;
        }
        StagePackets.LobbyClosedS2C packet = new StagePackets.LobbyClosedS2C(lobby.id, reason);
        for (UUID playerId : new ArrayList<>(lobby.members.keySet())) {
            LOBBY_BY_PLAYER.remove(playerId, lobby);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                StageNetwork.sendTo(player, packet);
            }
        }
        lobby.members.clear();
    }

    /**
     * Unlike cancelLobby, this sends nothing and leaves members intact, which startLobby relies on
     * after building its performer list.
     */
    private static void releaseLobby(Lobby lobby) {
        LOBBIES.remove(lobby.id, lobby);
        lobby.members.keySet().forEach(playerId -> LOBBY_BY_PLAYER.remove(playerId, lobby));
    }

    /**
     * Being in either a lobby or a session counts as busy.
     */
    private static boolean isBusy(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        return BY_PLAYER.containsKey(playerId) || LOBBY_BY_PLAYER.containsKey(playerId);
    }

    /**
     * The cooldown is read in seconds and converted to milliseconds; the remaining time is rounded
     * up, so 2,000 ms left reports (2,000 + 999) / 1,000 = 2 and 1 ms left reports 1. A player
     * with no recorded action reads 0 and passes.
     */
    private static boolean canAct(ServerPlayer player) {
        long cooldownMillis = StageConfig.ACTION_COOLDOWN_SECONDS.get() * 1000L;
        long remaining = LAST_ACTION.getOrDefault(player.m_20148_(), 0L) + cooldownMillis - Util.m_137550_();
        if (remaining > 0L) {
            error(player, "message.emotestage.cooldown", Math.max(1L, (remaining + 999L) / 1000L));
            return false;
        }
        return true;
    }

    /**
     * Requires the same dimension and a squared distance within MAX_DISTANCE squared, e.g. 16
     * allows 256.
     */
    private static boolean samePlace(ServerPlayer first, ServerPlayer second) {
        double maxDistance = StageConfig.MAX_DISTANCE.get();
        return first.m_9236_().m_46472_().equals(second.m_9236_().m_46472_())
                && first.m_20280_(second) <= maxDistance * maxDistance;
    }

    /**
     * Empty when the player has no snapshot or the snapshot lacks that emote id.
     */
    private static Optional<EmoteInfo> catalogEmote(UUID playerId, UUID emoteId) {
        return Optional.ofNullable(CATALOGS.getOrDefault(playerId, CatalogSnapshot.EMPTY).emotes().get(emoteId));
    }

    /**
     * Lists every online player except the leaving one with their catalog revision and emote
     * count; a null leaving id filters no one.
     */
    private static void sendPlayerList(ServerPlayer recipient, UUID leaving) {
        List<StagePackets.PlayerSummary> players = new ArrayList<>();
        for (ServerPlayer player : recipient.f_8924_.m_6846_().m_11314_()) {
            if (player.m_20148_().equals(leaving)) continue;
            CatalogSnapshot snapshot = CATALOGS.getOrDefault(player.m_20148_(), CatalogSnapshot.EMPTY);
            players.add(new StagePackets.PlayerSummary(player.m_20148_(), player.m_36316_().getName(), snapshot.revision(), snapshot.emotes().size()));
        }
        StageNetwork.sendTo(recipient, new StagePackets.PlayersS2C(players));
    }

    /**
     * One binding per registry track, pairing its emote id and name with the cue built by toCue.
     */
    private static void sendTracks(ServerPlayer recipient) {
        StageNetwork.sendTo(recipient, new StagePackets.TracksS2C(
                TrackRegistry.all().stream()
                        .map(track -> new StagePackets.TrackBinding(track.emote_uuid, track.emote_name, track.toCue()))
                        .toList()
        ));
    }

    private static void broadcastPlayerLists(MinecraftServer server, UUID leaving) {
        // The leaving player is excluded as a recipient as well as from each list.
        server.m_6846_().m_11314_().stream().filter(player -> !player.m_20148_().equals(leaving)).forEach(player -> sendPlayerList(player, leaving));
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    /**
     * info and error differ only in the flag on MessageS2C: false for info, true for error.
     */
    private static void info(ServerPlayer player, String key, Object... args) {
        StageNetwork.sendTo(player, new StagePackets.MessageS2C(tr(key, args), false));
    }

    private static void error(ServerPlayer player, String key, Object... args) {
        StageNetwork.sendTo(player, new StagePackets.MessageS2C(tr(key, args), true));
    }

    private StageService() {
    }

    /**
     * A completed catalog whose emotes keep upload order; EMPTY is the shared default for players
     * without one.
     */
    private record CatalogSnapshot(int revision, Map<UUID, EmoteInfo> emotes) {
        private static final CatalogSnapshot EMPTY = new CatalogSnapshot(0, Map.of());
    }

    /**
     * Collection state for one revision of one player's upload.
     */
    private static final class CatalogUpload {
        private final int revision;
        private final int chunkCount;
        private final long startedAt;
        /**
         * Chunks keyed by index, holding the first copy received for each index.
         */
        private final Map<Integer, List<EmoteInfo>> chunks = new HashMap<>();
        /**
         * Running total of stored emotes after trimming, never above MAX_EMOTES.
         */
        private int emoteCount;

        private CatalogUpload(int revision, int chunkCount, long startedAt) {
            this.revision = revision;
            this.chunkCount = chunkCount;
            this.startedAt = startedAt;
        }
    }

    /**
     * One lobby member with the emote fixed at invite time.
     */
    private static final class LobbyEntry {
        private final UUID playerId;
        private final String playerName;
        private final EmoteInfo emote;
        /**
         * True from the start for the host and set by respondToLobby for a guest.
         */
        private boolean accepted;

        private LobbyEntry(UUID playerId, String playerName, EmoteInfo emote, boolean accepted) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.emote = emote;
            this.accepted = accepted;
        }
    }

    /**
     * An invitation group that exists from createLobby until it is started, cancelled or expires.
     */
    private static final class Lobby {
        private final UUID id;
        private final UUID hostId;
        /**
         * Insertion order puts the host first, which startLobby relies on to make the host the
         * anchor.
         */
        private final LinkedHashMap<UUID, LobbyEntry> members;
        private final long expiresAtMillis;

        private Lobby(UUID id, UUID hostId,
                      LinkedHashMap<UUID, LobbyEntry> members, long expiresAtMillis) {
            this.id = id;
            this.hostId = hostId;
            this.members = members;
            this.expiresAtMillis = expiresAtMillis;
        }

        /**
         * Because the host entry starts accepted, this is true once every guest has accepted and
         * the size is within bounds.
         */
        private boolean ready() {
            return members.size() >= 2 && members.size() <= StagePackets.MAX_PERFORMERS
                    && members.values().stream().allMatch(member -> member.accepted);
        }

        /**
         * The host always reports HOST; guests report ACCEPTED or INVITED from their flag.
         */
        private StagePackets.LobbyStateS2C packet() {
            List<StagePackets.LobbyMember> packetMembers = members.values().stream()
                    .map(member -> new StagePackets.LobbyMember(
                            member.playerId,
                            member.playerName,
                            member.emote,
                            member.playerId.equals(hostId)
                                    ? StagePackets.LobbyStatus.HOST
                                    : member.accepted
                                    ? StagePackets.LobbyStatus.ACCEPTED
                                    : StagePackets.LobbyStatus.INVITED
                    ))
                    .toList();
            long inviteExpiresInMillis = LobbyClock.remainingMillis(expiresAtMillis, Util.m_137550_());
            return new StagePackets.LobbyStateS2C(id, hostId, packetMembers, inviteExpiresInMillis);
        }
    }

    /**
     * A running performance with its fixed timing and its changing viewer set.
     */
    private static final class Session {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        /**
         * An immutable copy of the performers in the order begin received them.
         */
        private final List<StagePackets.PerformerEmote> assignments;
        private final long startTick;
        private final long endTick;
        private final TrackCue cue;
        private final boolean activeResync;
        private final int toleranceTicks;
        private final int hardThresholdTicks;
        /**
         * Players currently sent the start packet; refreshViewers replaces it and finish empties
         * it.
         */
        private final Set<UUID> viewers = new HashSet<>();
        /**
         * Game time of the next viewer refresh and heartbeat, advanced by RESYNC_INTERVAL_TICKS
         * each time it is reached.
         */
        private long nextSyncTick;

        private Session(UUID id, ResourceKey<Level> dimension, List<StagePackets.PerformerEmote> assignments,
                        long startTick, long endTick, TrackCue cue, boolean activeResync,
                        int toleranceTicks, int hardThresholdTicks, long nextSyncTick) {
            this.id = id;
            this.dimension = dimension;
            this.assignments = assignments;
            this.startTick = startTick;
            this.endTick = endTick;
            this.cue = cue;
            this.activeResync = activeResync;
            this.toleranceTicks = toleranceTicks;
            this.hardThresholdTicks = hardThresholdTicks;
            this.nextSyncTick = nextSyncTick;
        }

        /**
         * Built from the fixed fields, so players who start viewing late get the same startTick
         * and endTick as the first viewers.
         */
        private StagePackets.StageStartS2C startPacket() {
            return new StagePackets.StageStartS2C(
                    id,
                    assignments,
                    startTick,
                    endTick,
                    cue,
                    activeResync,
                    toleranceTicks,
                    hardThresholdTicks
            );
        }
    }
}
