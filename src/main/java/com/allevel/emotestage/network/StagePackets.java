/*
 * Defines the records that carry one multi-player emote staging feature over the network: the C2S
 * records go from client to server and the S2C records go from server to client. Each record with
 * a wire form pairs an encode method, which writes fields in declaration order, with a static
 * decode that reads them back in that same order and passes them to the canonical constructor.
 * Because decode always ends in the constructor, the validation and clamping in each compact
 * constructor applies to received data as well as to locally built packets. Lists of nested
 * records are written as a count followed by each element, and the count is range-checked on read
 * before it sizes the list.
 */
package com.allevel.emotestage.network;

import com.allevel.emotestage.track.TrackCue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * Static holder only; the private constructor at the end blocks instantiation, and the shared
 * helpers at the bottom back every bounds check in the nested records.
 */
public final class StagePackets {
    /**
     * Used only to clamp PlayerSummary.emoteCount, so a reported count above 4096 is sent as 4096.
     */
    public static final int MAX_EMOTES = 4096;
    /**
     * Per-chunk cap for both catalog chunk records; at 160 entries, the 32 chunks allowed below
     * hold up to 5120 entries in one revision.
     */
    public static final int EMOTES_PER_CHUNK = 160;
    public static final int MAX_CATALOG_CHUNKS = 32;
    /**
     * MAX_PLAYERS and MAX_TRACKS are checked in encode and again in decode, not in the
     * constructors, so an oversized list only fails when it is written or read.
     */
    public static final int MAX_PLAYERS = 256;
    public static final int MAX_TRACKS = 1024;
    /**
     * Five invitees plus the host make exactly six, matching the member cap enforced on
     * LobbyStateS2C.
     */
    public static final int MAX_PERFORMERS = 6;
    public static final int MAX_INVITEES = 5;

    /**
     * Carries no fields and defines no encode or decode here, so the packet's type alone conveys
     * the request.
     */
    public record RequestStateC2S() {
    }

    public record RequestPlayerCatalogC2S(UUID playerId) {
        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
        }

        public static RequestPlayerCatalogC2S decode(FriendlyByteBuf buffer) {
            return new RequestPlayerCatalogC2S(buffer.m_130259_());
        }
    }

    /**
     * One slice of the sender's own catalog; the slices of a revision are told apart by chunkIndex
     * within chunkCount.
     */
    public record CatalogChunkC2S(int revision, int chunkIndex, int chunkCount, List<EmoteInfo> emotes) {
        public CatalogChunkC2S {
            // Zero is rejected too, so a valid revision starts at 1; PlayerCatalogChunkS2C instead
            // clamps negatives to 0.
            revision = positive(revision, "revisao");
            // check allows 0, so the explicit chunkCount == 0 test below is what forces at least
            // one chunk; for example, chunkCount 3 accepts indices 0, 1 and 2, and index 3 throws.
            chunkCount = check(chunkCount, MAX_CATALOG_CHUNKS, "blocos do catalogo");
            if (chunkCount == 0 || chunkIndex < 0 || chunkIndex >= chunkCount) {
                throw new IllegalArgumentException("Indice de bloco invalido: " + chunkIndex);
            }
            // The list is copied before its size is checked, so the stored list is unmodifiable
            // and a later change to the caller's list cannot push it past the cap.
            emotes = List.copyOf(emotes);
            check(emotes.size(), EMOTES_PER_CHUNK, "emotes por bloco");
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(revision);
            buffer.m_130130_(chunkIndex);
            buffer.m_130130_(chunkCount);
            // The emote count and entries go last, so decode must read the three ints first; Java
            // evaluates constructor arguments left to right, which keeps that order.
            writeEmotes(buffer, emotes, EMOTES_PER_CHUNK);
        }

        public static CatalogChunkC2S decode(FriendlyByteBuf buffer) {
            return new CatalogChunkC2S(
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                    readEmotes(buffer, EMOTES_PER_CHUNK)
            );
        }
    }

    /**
     * Asks the server to form a group in which the sender takes hostEmoteId and each invitee is
     * paired with an emote.
     */
    public record CreateLobbyC2S(UUID hostEmoteId, List<LobbyAssignment> invitees) {
        public CreateLobbyC2S {
            Objects.requireNonNull(hostEmoteId, "hostEmoteId");
            invitees = List.copyOf(invitees);
            // An empty invite list is rejected, as is one with more than five entries.
            checkBetween(invitees.size(), 1, MAX_INVITEES, "convidados");
            Set<UUID> uniquePlayers = new HashSet<>();
            // HashSet.add returns false for a repeated UUID, and anyMatch stops at the first one,
            // so two assignments for the same player throw; the same emote for different players
            // is allowed.
            if (invitees.stream().anyMatch(invitee -> !uniquePlayers.add(invitee.playerId()))) {
                throw new IllegalArgumentException("Jogadores repetidos no convite de grupo");
            }
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(hostEmoteId);
            buffer.m_130130_(invitees.size());
            invitees.forEach(invitee -> invitee.encode(buffer));
        }

        public static CreateLobbyC2S decode(FriendlyByteBuf buffer) {
            UUID hostEmoteId = buffer.m_130259_();
            // The count is bounded before it sizes the ArrayList, so a bad count throws here
            // instead of allocating or reading entries.
            int count = checkBetween(buffer.m_130242_(), 1, MAX_INVITEES, "convidados");
            List<LobbyAssignment> invitees = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                invitees.add(LobbyAssignment.decode(buffer));
            }
            return new CreateLobbyC2S(hostEmoteId, invitees);
        }
    }

    /**
     * Both ids are required because this record is written straight to the buffer with no null
     * handling.
     */
    public record LobbyAssignment(UUID playerId, UUID emoteId) {
        public LobbyAssignment {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(emoteId, "emoteId");
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
            buffer.m_130077_(emoteId);
        }

        public static LobbyAssignment decode(FriendlyByteBuf buffer) {
            return new LobbyAssignment(buffer.m_130259_(), buffer.m_130259_());
        }
    }

    /**
     * Carries a yes or no answer to a lobby invite, identified by lobbyId.
     */
    public record RespondLobbyC2S(UUID lobbyId, boolean accepted) {
        public RespondLobbyC2S {
            Objects.requireNonNull(lobbyId, "lobbyId");
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(lobbyId);
            buffer.writeBoolean(accepted);
        }

        public static RespondLobbyC2S decode(FriendlyByteBuf buffer) {
            return new RespondLobbyC2S(buffer.m_130259_(), buffer.readBoolean());
        }
    }

    public record StartLobbyC2S(UUID lobbyId) {
        public StartLobbyC2S {
            Objects.requireNonNull(lobbyId, "lobbyId");
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(lobbyId);
        }

        public static StartLobbyC2S decode(FriendlyByteBuf buffer) {
            return new StartLobbyC2S(buffer.m_130259_());
        }
    }

    public record SoloC2S(UUID emoteId) {
        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(emoteId);
        }

        public static SoloC2S decode(FriendlyByteBuf buffer) {
            return new SoloC2S(buffer.m_130259_());
        }
    }

    public record StopC2S() {
    }

    /**
     * Constructor clamps rather than throws, so any input yields a packet that fits the
     * 64-character name limit used by encode and decode.
     */
    public record PlayerSummary(UUID playerId, String playerName, int catalogRevision, int emoteCount) {
        public PlayerSummary {
            // A null name becomes empty and a longer one is cut to its first 64 chars; a 70-char
            // name keeps indices 0 to 63.
            playerName = playerName == null ? "" : playerName.substring(0, Math.min(64, playerName.length()));
            catalogRevision = Math.max(0, catalogRevision);
            // Clamped to 0..4096: -5 becomes 0 and 5000 becomes 4096.
            emoteCount = Math.max(0, Math.min(MAX_EMOTES, emoteCount));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
            buffer.m_130072_(playerName, 64);
            buffer.m_130130_(catalogRevision);
            buffer.m_130130_(emoteCount);
        }

        public static PlayerSummary decode(FriendlyByteBuf buffer) {
            return new PlayerSummary(
                    buffer.m_130259_(), buffer.m_130136_(64), buffer.m_130242_(), buffer.m_130242_()
            );
        }
    }

    /**
     * Unlike the catalog chunks, the whole player list goes in one packet, capped at 256 entries.
     */
    public record PlayersS2C(List<PlayerSummary> players) {
        public PlayersS2C {
            players = List.copyOf(players);
        }

        public void encode(FriendlyByteBuf buffer) {
            check(players.size(), MAX_PLAYERS, "jogadores");
            buffer.m_130130_(players.size());
            players.forEach(player -> player.encode(buffer));
        }

        public static PlayersS2C decode(FriendlyByteBuf buffer) {
            // Checked before allocation; a count of 257 throws before any PlayerSummary is read.
            int count = check(buffer.m_130242_(), MAX_PLAYERS, "jogadores");
            List<PlayerSummary> players = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                players.add(PlayerSummary.decode(buffer));
            }
            return new PlayersS2C(players);
        }
    }

    /**
     * Server-side relay of one player's catalog slice, adding the owner's id and name to the chunk
     * fields.
     */
    public record PlayerCatalogChunkS2C(UUID playerId, String playerName, int revision,
                                        int chunkIndex, int chunkCount, List<EmoteInfo> emotes) {
        public PlayerCatalogChunkS2C {
            playerName = playerName == null ? "" : playerName.substring(0, Math.min(64, playerName.length()));
            // Only clamped, so revision 0 is accepted here even though CatalogChunkC2S rejects it.
            revision = Math.max(0, revision);
            chunkCount = check(chunkCount, MAX_CATALOG_CHUNKS, "blocos do catalogo");
            // Same index rule as CatalogChunkC2S: chunkCount must be 1..32 and chunkIndex must lie
            // in [0, chunkCount).
            if (chunkCount == 0 || chunkIndex < 0 || chunkIndex >= chunkCount) {
                throw new IllegalArgumentException("Indice de bloco invalido: " + chunkIndex);
            }
            emotes = List.copyOf(emotes);
            check(emotes.size(), EMOTES_PER_CHUNK, "emotes por bloco");
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
            buffer.m_130072_(playerName, 64);
            buffer.m_130130_(revision);
            buffer.m_130130_(chunkIndex);
            buffer.m_130130_(chunkCount);
            writeEmotes(buffer, emotes, EMOTES_PER_CHUNK);
        }

        public static PlayerCatalogChunkS2C decode(FriendlyByteBuf buffer) {
            return new PlayerCatalogChunkS2C(
                    buffer.m_130259_(), buffer.m_130136_(64), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(), readEmotes(buffer, EMOTES_PER_CHUNK)
            );
        }
    }

    /**
     * Sent by ordinal, so reordering or inserting constants changes the meaning of values already
     * in use on the wire.
     */
    public enum LobbyStatus {
        HOST,
        INVITED,
        ACCEPTED;

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(ordinal());
        }

        private static LobbyStatus decode(FriendlyByteBuf buffer) {
            // The bound is values().length - 1, giving 0..2 for the three constants, so the array
            // index below cannot overflow.
            int ordinal = check(buffer.m_130242_(), values().length - 1, "estado da sala");
            return values()[ordinal];
        }
    }

    /**
     * Name is clamped like PlayerSummary, but the id, emote and status must be present because
     * encode writes each one unconditionally.
     */
    public record LobbyMember(UUID playerId, String playerName, EmoteInfo emote, LobbyStatus status) {
        public LobbyMember {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(emote, "emote");
            Objects.requireNonNull(status, "status");
            playerName = playerName == null ? "" : playerName.substring(0, Math.min(64, playerName.length()));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
            buffer.m_130072_(playerName, 64);
            emote.encode(buffer);
            status.encode(buffer);
        }

        public static LobbyMember decode(FriendlyByteBuf buffer) {
            return new LobbyMember(
                    buffer.m_130259_(), buffer.m_130136_(64), EmoteInfo.decode(buffer), LobbyStatus.decode(buffer)
            );
        }
    }

    /**
     * Full snapshot of a lobby; each update resends every member rather than a delta.
     */
    public record LobbyStateS2C(UUID lobbyId, UUID hostId, List<LobbyMember> members,
                                long expiresInMillis) {
        public LobbyStateS2C {
            Objects.requireNonNull(lobbyId, "lobbyId");
            Objects.requireNonNull(hostId, "hostId");
            members = List.copyOf(members);
            // Between one member (the host alone) and six.
            checkBetween(members.size(), 1, MAX_PERFORMERS, "participantes da sala");
            Set<UUID> uniquePlayers = new HashSet<>();
            // Duplicate player ids are rejected with the same HashSet.add test used for invitees.
            if (members.stream().anyMatch(member -> !uniquePlayers.add(member.playerId()))) {
                throw new IllegalArgumentException("Jogadores repetidos na sala");
            }
            // The host must be among the members with status HOST; a member matching hostId but
            // marked ACCEPTED still fails this check.
            if (members.stream().noneMatch(member ->
                    member.playerId().equals(hostId) && member.status() == LobbyStatus.HOST)) {
                throw new IllegalArgumentException("A sala precisa conter o anfitriao");
            }
            // A negative remaining time is sent as 0, so expiry is never negative on the wire.
            expiresInMillis = Math.max(0, expiresInMillis);
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(lobbyId);
            buffer.m_130077_(hostId);
            buffer.m_130130_(members.size());
            members.forEach(member -> member.encode(buffer));
            // Written after the members, so decode reads it last, as the final constructor
            // argument.
            buffer.writeLong(expiresInMillis);
        }

        public static LobbyStateS2C decode(FriendlyByteBuf buffer) {
            UUID lobbyId = buffer.m_130259_();
            UUID hostId = buffer.m_130259_();
            int count = checkBetween(buffer.m_130242_(), 1, MAX_PERFORMERS, "participantes da sala");
            List<LobbyMember> members = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                members.add(LobbyMember.decode(buffer));
            }
            return new LobbyStateS2C(lobbyId, hostId, members, buffer.readLong());
        }
    }

    /**
     * The reason is optional for callers: null is replaced with the Component returned by
     * Component.m_237119_(), so encode always has a value to write.
     */
    public record LobbyClosedS2C(UUID lobbyId, Component reason) {
        public LobbyClosedS2C {
            Objects.requireNonNull(lobbyId, "lobbyId");
            reason = reason == null ? Component.m_237119_() : reason;
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(lobbyId);
            buffer.m_130083_(reason);
        }

        public static LobbyClosedS2C decode(FriendlyByteBuf buffer) {
            return new LobbyClosedS2C(buffer.m_130259_(), buffer.m_130238_());
        }
    }

    /**
     * Ties a player to an emote with a start delay, clamped to 0..200 ticks; -3 becomes 0 and 500
     * becomes 200.
     */
    public record PerformerEmote(UUID playerId, EmoteInfo emote, int startOffsetTicks) {
        public PerformerEmote {
            startOffsetTicks = Math.max(0, Math.min(200, startOffsetTicks));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
            emote.encode(buffer);
            buffer.m_130130_(startOffsetTicks);
        }

        public static PerformerEmote decode(FriendlyByteBuf buffer) {
            return new PerformerEmote(
                    buffer.m_130259_(), EmoteInfo.decode(buffer), buffer.m_130242_()
            );
        }
    }

    /**
     * Starts a shared performance window from startGameTick to endGameTick, with an optional cue
     * and tick limits for resynchronising performers.
     */
    public record StageStartS2C(UUID sessionId, List<PerformerEmote> assignments,
                                long startGameTick, long endGameTick, TrackCue cue,
                                boolean activeResync, int toleranceTicks, int hardThresholdTicks) {
        public StageStartS2C {
            assignments = List.copyOf(assignments);
            // Tolerance is clamped to 0..10 ticks.
            toleranceTicks = Math.max(0, Math.min(10, toleranceTicks));
            // The hard threshold is at least one tick above tolerance and at most 40; with
            // tolerance 15 (clamped to 10) and hard 5, the result is max(11, 5) = 11, and hard 100
            // gives 40.
            hardThresholdTicks = Math.max(toleranceTicks + 1, Math.min(40, hardThresholdTicks));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(sessionId);
            // The cap is enforced only here and in decode; the constructor accepts any number of
            // assignments.
            check(assignments.size(), MAX_PERFORMERS, "participantes");
            buffer.m_130130_(assignments.size());
            assignments.forEach(assignment -> assignment.encode(buffer));
            buffer.writeLong(startGameTick);
            buffer.writeLong(endGameTick);
            // A presence flag lets cue be null; decode reads this flag to decide whether TrackCue
            // data follows.
            buffer.writeBoolean(cue != null);
            if (cue != null) {
                cue.encode(buffer);
            }
            buffer.writeBoolean(activeResync);
            buffer.m_130130_(toleranceTicks);
            buffer.m_130130_(hardThresholdTicks);
        }

        public static StageStartS2C decode(FriendlyByteBuf buffer) {
            UUID sessionId = buffer.m_130259_();
            int count = check(buffer.m_130242_(), MAX_PERFORMERS, "participantes");
            List<PerformerEmote> assignments = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                assignments.add(PerformerEmote.decode(buffer));
            }
            long startGameTick = buffer.readLong();
            long endGameTick = buffer.readLong();
            // The cue must be read before the trailing boolean and ints because encode writes it
            // between the ticks and those fields.
            TrackCue cue = buffer.readBoolean() ? TrackCue.decode(buffer) : null;
            return new StageStartS2C(
                    sessionId, assignments, startGameTick, endGameTick, cue,
                    buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_()
            );
        }
    }

    /**
     * Carries the server's current game tick for one session, presumably as a time reference for
     * clients keeping the performance aligned.
     */
    public record StageSyncS2C(UUID sessionId, long serverGameTick) {
        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(sessionId);
            buffer.writeLong(serverGameTick);
        }

        public static StageSyncS2C decode(FriendlyByteBuf buffer) {
            return new StageSyncS2C(buffer.m_130259_(), buffer.readLong());
        }
    }

    /**
     * stopEmote travels alongside the reason; a null reason is replaced in the same way as in
     * LobbyClosedS2C.
     */
    public record StageStopS2C(UUID sessionId, boolean stopEmote, Component reason) {
        public StageStopS2C {
            Objects.requireNonNull(sessionId, "sessionId");
            reason = reason == null ? Component.m_237119_() : reason;
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(sessionId);
            buffer.writeBoolean(stopEmote);
            buffer.m_130083_(reason);
        }

        public static StageStopS2C decode(FriendlyByteBuf buffer) {
            return new StageStopS2C(
                    buffer.m_130259_(), buffer.readBoolean(), buffer.m_130238_()
            );
        }
    }

    /**
     * The message must be present; error is a plain flag sent after it.
     */
    public record MessageS2C(Component message, boolean error) {
        public MessageS2C {
            Objects.requireNonNull(message, "message");
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130083_(message);
            buffer.writeBoolean(error);
        }

        public static MessageS2C decode(FriendlyByteBuf buffer) {
            return new MessageS2C(buffer.m_130238_(), buffer.readBoolean());
        }
    }

    /**
     * Links an emote, given as strings, to a track cue; each string is capped by its own length
     * limit when written.
     */
    public record TrackBinding(String emoteUuid, String emoteName, TrackCue cue) {
        public void encode(FriendlyByteBuf buffer) {
            // Null strings are written as empty, so after a round trip a null emoteUuid or
            // emoteName comes back as an empty string, not null.
            buffer.m_130072_(emoteUuid == null ? "" : emoteUuid, 64);
            buffer.m_130072_(emoteName == null ? "" : emoteName, EmoteInfo.MAX_NAME_LENGTH);
            cue.encode(buffer);
        }

        public static TrackBinding decode(FriendlyByteBuf buffer) {
            return new TrackBinding(buffer.m_130136_(64), buffer.m_130136_(EmoteInfo.MAX_NAME_LENGTH), TrackCue.decode(buffer));
        }
    }

    /**
     * Whole list of track bindings in one packet, limited to 1024 entries when written and when
     * read.
     */
    public record TracksS2C(List<TrackBinding> tracks) {
        public TracksS2C {
            tracks = List.copyOf(tracks);
        }

        public void encode(FriendlyByteBuf buffer) {
            check(tracks.size(), MAX_TRACKS, "faixas");
            buffer.m_130130_(tracks.size());
            tracks.forEach(track -> track.encode(buffer));
        }

        public static TracksS2C decode(FriendlyByteBuf buffer) {
            int count = check(buffer.m_130242_(), MAX_TRACKS, "faixas");
            List<TrackBinding> tracks = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                tracks.add(TrackBinding.decode(buffer));
            }
            return new TracksS2C(tracks);
        }
    }

    /**
     * Shared writer for both catalog chunk records: validates the size against the given maximum,
     * then writes the count and each EmoteInfo in list order.
     */
    private static void writeEmotes(FriendlyByteBuf buffer, List<EmoteInfo> emotes, int maximum) {
        check(emotes.size(), maximum, "emotes");
        buffer.m_130130_(emotes.size());
        emotes.forEach(emote -> emote.encode(buffer));
    }

    /**
     * Mirror of writeEmotes; the count is checked before allocation, and the result is copied into
     * an unmodifiable list.
     */
    private static List<EmoteInfo> readEmotes(FriendlyByteBuf buffer, int maximum) {
        int count = check(buffer.m_130242_(), maximum, "emotes");
        List<EmoteInfo> emotes = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            emotes.add(EmoteInfo.decode(buffer));
        }
        return List.copyOf(emotes);
    }

    /**
     * Rejects zero and negatives and returns the value unchanged, so it can be used inline in an
     * assignment.
     */
    private static int positive(int value, String type) {
        if (value <= 0) {
            throw new IllegalArgumentException("Valor invalido para " + type + ": " + value);
        }
        return value;
    }

    /**
     * Inclusive range 0..maximum; a zero count passes, so callers needing at least one element use
     * checkBetween or their own test.
     */
    private static int check(int count, int maximum, String type) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Quantidade invalida de " + type + ": " + count);
        }
        return count;
    }

    /**
     * Inclusive on both ends; for invitees, 1 and 5 pass while 0 and 6 throw.
     */
    private static int checkBetween(int count, int minimum, int maximum, String type) {
        if (count < minimum || count > maximum) {
            throw new IllegalArgumentException("Quantidade invalida de " + type + ": " + count);
        }
        return count;
    }

    /**
     * Private and empty so the class serves only as a namespace for the packet types and helpers.
     */
    private StagePackets() {
    }
}
