/*
 * Chooses and plays emote music on the client in three separate slots: automatic tracks keyed by
 * performer id, stage tracks keyed by session id, and a single preview. A cue comes first from the
 * player's own library assignments and otherwise from the server bindings stored by setTracks.
 * Each start method finishes any sound already in its slot before storing a new one, so a key
 * holds at most one sound. reset finishes every stored sound and drops the bindings.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.network.StagePackets;
import com.allevel.emotestage.track.TrackCue;
import com.allevel.emotestage.track.TrackDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class ClientMusicManager {
    /**
     * Server bindings, replaced as a whole by setTracks and copied there, so later changes to the
     * caller's list do not affect lookups.
     */
    private static List<StagePackets.TrackBinding> tracks = List.of();
    private static final Map<UUID, FollowingSound> automatic = new HashMap<>();
    private static final Map<UUID, FollowingSound> stages = new HashMap<>();
    private static FollowingSound preview;

    public static void setTracks(List<StagePackets.TrackBinding> value) { tracks = List.copyOf(value); }

    public static void startAutomatic(EmoteInfo emote, UUID performer) {
        // Only cues with autoPlay set are started; if no cue is found, autoPlay is false or the
        // sound id is invalid, the performer's current sound is left playing, because
        // stopAutomatic runs only inside ifPresent.
        find(emote).filter(TrackCue::autoPlay).flatMap(c -> create(c, List.of(performer))).ifPresent(sound -> {
            stopAutomatic(performer);
            automatic.put(performer, sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        });
    }
    public static void stopAutomatic(UUID id) {
        FollowingSound sound = automatic.remove(id); if (sound != null) sound.finish();
    }

    public static void startStage(UUID session, List<StagePackets.PerformerEmote> assignments, TrackCue fallback) {
        // The old session sound is stopped before the new cue is looked up, so a stage with no
        // usable cue ends up silent rather than keeping the previous track.
        stopStage(session);
        List<UUID> performers = assignments.stream().map(StagePackets.PerformerEmote::playerId).toList();
        // A track from the local library overrides the server's fallback; a null fallback with no
        // local track returns without playing anything.
        TrackCue cue = preferredLocalCue(assignments).orElse(fallback);
        if (cue == null) return;
        create(cue, performers).ifPresent(sound -> {
            stages.put(session, sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        });
    }
    public static void stopStage(UUID id) {
        FollowingSound sound = stages.remove(id); if (sound != null) sound.finish();
    }

    public static void preview(ClientMusicLibrary.LocalTrack track) {
        stopPreview();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        // The preview follows only the local player, and nothing plays when there is no local
        // player.
        create(ClientMusicLibrary.cue(track), List.of(minecraft.f_91074_.m_20148_())).ifPresent(sound -> {
            preview = sound;
            minecraft.m_91106_().m_120367_(sound);
        });
    }
    public static void stopPreview() { if (preview != null) { preview.finish(); preview = null; } }

    public static void reset() {
        // finish is called on every stored sound before the maps are cleared, since clearing alone
        // would drop the references without finishing them.
        automatic.values().forEach(FollowingSound::finish); stages.values().forEach(FollowingSound::finish);
        stopPreview(); automatic.clear(); stages.clear(); tracks = List.of();
    }

    /**
     * Two passes: the local player's own assignment is tried first, then every performer in list
     * order. Example: assignments [A with a library track, local player without one] gives A's
     * cue; if the local player also had a track, theirs would win.
     */
    private static Optional<TrackCue> preferredLocalCue(List<StagePackets.PerformerEmote> assignments) {
        Minecraft minecraft = Minecraft.m_91087_();
        UUID local = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
        if (local != null) for (StagePackets.PerformerEmote assignment : assignments) if (assignment.playerId().equals(local)) {
            Optional<TrackCue> cue = ClientMusicLibrary.assigned(assignment.emote()).map(ClientMusicLibrary::cue);
            if (cue.isPresent()) return cue;
        }
        for (StagePackets.PerformerEmote assignment : assignments) {
            Optional<TrackCue> cue = ClientMusicLibrary.assigned(assignment.emote()).map(ClientMusicLibrary::cue);
            if (cue.isPresent()) return cue;
        }
        return Optional.empty();
    }

    /**
     * Local assignments override server bindings. Bindings are checked in order, and the first
     * match wins, by the server's own rule (TrackDefinition.matches).
     */
    private static Optional<TrackCue> find(EmoteInfo emote) {
        Optional<TrackCue> local = ClientMusicLibrary.assigned(emote).map(ClientMusicLibrary::cue);
        if (local.isPresent()) return local;
        for (StagePackets.TrackBinding t : tracks) {
            if (TrackDefinition.matches(t.emoteUuid(), t.emoteName(), emote.id(), emote.name())) return Optional.of(t.cue());
        }
        return Optional.empty();
    }

    private static Optional<FollowingSound> create(TrackCue cue, List<UUID> performers) {
        ResourceLocation id = ResourceLocation.m_135820_(cue.sound());
        Minecraft minecraft = Minecraft.m_91087_();
        // A null id means cue.sound() could not be turned into a resource id; the local player, if
        // any, gets a chat message and no sound is created.
        if (id == null) { if (minecraft.f_91074_ != null) minecraft.f_91074_.m_5661_(Component.m_237110_("message.emotestage.invalid_sound", cue.sound()), false); return Optional.empty(); }
        return Optional.of(new FollowingSound(SoundEvent.m_262824_(id), performers, cue.volume(), cue.pitch(), cue.looping(), cue.durationTicks(), cue.radius()));
    }

    private ClientMusicManager() {}
}
