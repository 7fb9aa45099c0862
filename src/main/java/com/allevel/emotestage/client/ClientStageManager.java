/*
 * Tracks the emote stage sessions the server announces to this client and drives each one every
 * client tick: a countdown before start, then music, particles and the local player's emote at its
 * offset, and, after a sync message, correction of other performers' animation ticks. Sessions
 * live in one static map keyed by session id; start adds or replaces an entry, stop removes it,
 * and reset clears all of them. Stage time is the client level's tick until the first sync
 * arrives, and after that the server tick plus the client ticks elapsed since.
 */
package com.allevel.emotestage.client;

import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;
import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayer;
import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class ClientStageManager {
    /**
     * Upper bound on latency compensation. For example, a raw estimate of 15 ticks is cut to 10.
     */
    private static final int MAX_LATENCY_COMPENSATION_TICKS = 10;
    /**
     * How late the first tick past the start may be and still start music. For example, start 1000
     * first seen at stage tick 1015 is 15 late, so the music is skipped.
     */
    private static final int LATE_MUSIC_GRACE_TICKS = 10;
    private static final Map<UUID, ActiveSession> sessions = new LinkedHashMap<>();
    /**
     * Set only around stop's own call to playEmote(null); onLocalEmoteStop returns early while it
     * is set, so an emote stopped here is not sent back to the server as a cancel.
     */
    private static boolean internalStop;

    private ClientStageManager() {
    }

    public static void start(StagePackets.StageStartS2C message) {
        // A repeated session id replaces the old entry, so its music is stopped and its progress
        // flags start over.
        ActiveSession previous = sessions.put(message.sessionId(), new ActiveSession(message));
        if (previous != null) ClientMusicManager.stopStage(message.sessionId());
        performers(message).forEach(ClientMusicManager::stopAutomatic);
    }

    public static void synchronize(StagePackets.StageSyncS2C message) {
        ActiveSession active = sessions.get(message.sessionId());
        Minecraft client = Minecraft.m_91087_();
        if (active == null || client.f_91073_ == null) return;
        long compensatedTick = message.serverGameTick() + estimatedOneWayLatencyTicks(client);
        active.authoritativeServerTick = compensatedTick;
        active.authorityReceivedAtClientTick = client.f_91073_.m_46467_();
        active.hasAuthority = true;
        // Each sync queues every performer for one drift check in maintainSynchronization.
        active.pendingCorrections.addAll(performers(active.message));
    }

    public static void stop(StagePackets.StageStopS2C message) {
        ActiveSession active = sessions.remove(message.sessionId());
        // Music is stopped even when the session id is unknown, so a stop that arrives after reset
        // still silences the stage.
        ClientMusicManager.stopStage(message.sessionId());
        if (active == null) return;
        Minecraft client = Minecraft.m_91087_();
        boolean local = client.f_91074_ != null
                && assignment(active.message, client.f_91074_.m_20148_()) != null;
        if (message.stopEmote() && local) {
            internalStop = true;
            try {
                ClientEmoteAPI.playEmote(null);
            } finally {
                internalStop = false;
            }
        }
        if (local && client.f_91074_ != null && !message.reason().getString().isBlank())
            client.f_91074_.m_5661_(Component.m_237113_("[EmoteStage] ")
                    .m_7220_(message.reason()).m_130940_(ChatFormatting.AQUA), false);
    }

    public static void tick() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) return;
        long clientTick = client.f_91073_.m_46467_();
        // Loops over a copy of the values, so the map can change during the loop without breaking
        // the iteration.
        for (ActiveSession active : new ArrayList<>(sessions.values())) {
            long stageTick = active.effectiveServerTick(clientTick);
            StagePackets.PerformerEmote localAssignment =
                    assignment(active.message, client.f_91074_.m_20148_());
            boolean local = localAssignment != null;
            if (!active.stageStarted && stageTick < active.message.startGameTick()) {
                showCountdown(client, active, local, stageTick);
                continue;
            }
            // This block runs once per session, on the first tick at or past the start. The burst
            // is always shown, but music only starts within the grace window.
            if (!active.stageStarted) {
                active.stageStarted = true;
                long lateness = Math.max(0L, stageTick - active.message.startGameTick());
                if (lateness <= LATE_MUSIC_GRACE_TICKS) {
                    ClientMusicManager.startStage(active.message.sessionId(),
                            active.message.assignments(), active.message.cue());
                }
                spawnBurst(client.f_91073_, performers(active.message));
            }
            // localStarted is set before the emote is tried, so a refused or missing emote is not
            // tried again on later ticks.
            if (local && !active.localStarted && stageTick
                    >= active.message.startGameTick() + localAssignment.startOffsetTicks()) {
                startLocalEmote(client, active, localAssignment);
            }
            if (active.stageStarted) maintainSynchronization(client, active, stageTick);
            // Ambient particles appear only on client ticks that are multiples of 10, which is two
            // bursts per second at 20 ticks per second.
            if (active.message.cue() != null && active.message.cue().particles()
                    && StageConfig.ENABLE_PARTICLES.get() && clientTick % 10L == 0L)
                spawnAmbient(client.f_91073_, performers(active.message));
        }
    }

    /**
     * True when any session assigns exactly this emote id to this user.
     */
    public static boolean suppressesAutomatic(UUID user, UUID emote) {
        return sessions.values().stream().anyMatch(active -> active.message.assignments().stream()
                .anyMatch(assignment -> assignment.playerId().equals(user)
                        && assignment.emote().id().equals(emote)));
    }

    public static void onLocalEmoteStop() {
        if (internalStop) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) return;
        UUID local = client.f_91074_.m_20148_();
        long clientTick = client.f_91073_.m_46467_();
        // Sends at most one stop, for the first session that has the local player's emote running
        // and not finished, and then returns.
        for (ActiveSession active : sessions.values()) {
            StagePackets.PerformerEmote assignment = assignment(active.message, local);
            if (!active.localStarted || active.localCompleted || assignment == null) continue;
            long stageTick = active.effectiveServerTick(clientTick);
            long expectedEnd = active.message.startGameTick()
                    + assignment.startOffsetTicks() + assignment.emote().lengthTicks();
            // A non-looping emote ending on schedule is a normal finish, not a cancel.
            if (!assignment.emote().looping() && stageTick + 2L >= expectedEnd) {
                active.localCompleted = true;
                continue;
            }
            StageNetwork.sendToServer(new StagePackets.StopC2S());
            return;
        }
    }

    public static boolean hasLocalSession() {
        Minecraft client = Minecraft.m_91087_();
        return client.f_91074_ != null && sessions.values().stream()
                .anyMatch(active -> assignment(active.message, client.f_91074_.m_20148_()) != null);
    }

    public static void reset() {
        sessions.keySet().forEach(ClientMusicManager::stopStage);
        sessions.clear();
        internalStop = false;
    }

    private static void showCountdown(Minecraft client, ActiveSession active, boolean local,
                                      long stageTick) {
        if (!local || client.f_91074_ == null) return;
        // The count rounds up and never drops below 1. For example, 45 ticks left gives ceil(2.25)
        // = 3, and 1 tick left gives 1. A message goes out only when the number changes.
        int seconds = Math.max(1, (int) Math.ceil(
                (active.message.startGameTick() - stageTick) / 20.0));
        if (seconds == active.lastCountdown) return;
        active.lastCountdown = seconds;
        client.f_91074_.m_5661_(Component.m_237110_(
                "message.emotestage.countdown", seconds).m_130940_(ChatFormatting.GOLD), true);
    }

    private static void startLocalEmote(Minecraft client, ActiveSession active,
                                        StagePackets.PerformerEmote localAssignment) {
        active.localStarted = true;
        ClientCatalog.findExact(localAssignment.emote()).ifPresentOrElse(animation -> {
            if (!ClientEmoteAPI.playEmote(animation)) failLocal("message.emotestage.emote_refused");
        }, () -> failLocal("message.emotestage.emote_missing"));
        if (client.f_91074_ != null) client.f_91074_.m_5661_(
                Component.m_237115_("message.emotestage.go")
                        .m_130940_(ChatFormatting.GREEN), true);
    }

    private static void maintainSynchronization(Minecraft client, ActiveSession active,
                                                long stageTick) {
        // Does nothing until a sync has arrived and has queued performers, and only when the
        // session asks for active resync.
        if (!active.message.activeResync() || !active.hasAuthority
                || active.pendingCorrections.isEmpty() || client.f_91073_ == null) return;
        for (UUID performerId : new ArrayList<>(active.pendingCorrections)) {
            StagePackets.PerformerEmote assignment = assignment(active.message, performerId);
            if (assignment == null) {
                active.pendingCorrections.remove(performerId);
                continue;
            }
            long elapsed = stageTick - active.message.startGameTick()
                    - assignment.startOffsetTicks();
            // Performers who have not reached their offset, who are not loaded, or who are not
            // running the assigned emote stay queued and are checked again next tick.
            if (elapsed < 0L) continue;
            Player player = client.f_91073_.m_46003_(performerId);
            if (!(player instanceof IEmotePlayerEntity<?> emoteEntity)) continue;
            IEmotePlayer running = emoteEntity.getEmote();
            if (running == null || !running.isRunning()) continue;
            KeyframeAnimation data = running.getData();
            if (data == null || !data.getUuid().equals(assignment.emote().id())) continue;
            // The expected frame comes from the time elapsed since this performer's own start, and
            // drift is measured against the frame actually running.
            int expectedTick = AnimationSyncMath.normalizeTick(
                    elapsed, data.isInfinite, data.returnToTick, data.endTick, data.stopTick);
            int drift = AnimationSyncMath.distance(running.getTick(), expectedTick,
                    data.isInfinite, data.returnToTick, data.endTick);
            if (drift <= active.message.toleranceTicks()) {
                active.pendingCorrections.remove(performerId);
                continue;
            }
            // A small drift on a looping emote waits until the expected frame sits on a loop
            // boundary. A non-looping emote, or a drift at or above the hard threshold, is
            // corrected at once.
            boolean immediate = drift >= active.message.hardThresholdTicks()
                    || !data.isInfinite;
            boolean safeBoundary = AnimationSyncMath.isLoopBoundary(
                    expectedTick, data.isInfinite, data.returnToTick, data.endTick);
            if (immediate || safeBoundary) {
                // Restarts the same animation data at the expected frame and keeps the entity's
                // current forced flag.
                emoteEntity.playEmote(data, expectedTick, emoteEntity.isForcedEmote());
                active.pendingCorrections.remove(performerId);
            }
        }
    }

    private static int estimatedOneWayLatencyTicks(Minecraft client) {
        if (client.f_91074_ == null || client.m_91403_() == null) return 0;
        // Returns 0 while the player, the connection or its info is absent, so the sync tick is
        // then used without compensation.
        PlayerInfo info = client.m_91403_().m_104949_(client.f_91074_.m_20148_());
        if (info == null) return 0;
        // Round-trip ms / 2 / 50 ms per tick.
        return Math.min(MAX_LATENCY_COMPENSATION_TICKS,
                Math.max(0, Math.round(info.m_105330_() / 100.0F)));
    }

    /**
     * Shows the error in red to the local player and asks the server to stop, since the local
     * performer cannot play its part.
     */
    private static void failLocal(String translationKey) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null)
            client.f_91074_.m_5661_(Component.m_237113_("[EmoteStage] ")
                            .m_7220_(Component.m_237115_(translationKey))
                            .m_130940_(ChatFormatting.RED), false);
        StageNetwork.sendToServer(new StagePackets.StopC2S());
    }

    private static List<UUID> performers(StagePackets.StageStartS2C message) {
        return message.assignments().stream().map(StagePackets.PerformerEmote::playerId).toList();
    }

    /**
     * Returns the first assignment for the player, or null if that player is not a performer.
     */
    private static StagePackets.PerformerEmote assignment(StagePackets.StageStartS2C message,
                                                          UUID player) {
        return message.assignments().stream()
                .filter(value -> value.playerId().equals(player)).findFirst().orElse(null);
    }

    private static void spawnBurst(ClientLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Player player = level.m_46003_(id);
            if (player == null) continue;
            // Places 18 particles on a circle of radius 0.8 drifting outward. Indices 0, 3, …, 15
            // (6 of the 18) use the first particle type, and heights step through five levels from
            // 0.15 to 1.55.
            for (int index = 0; index < 18; index++) {
                double angle = Math.PI * 2.0 * index / 18.0;
                level.m_7106_(index % 3 == 0 ? ParticleTypes.f_123758_
                                : ParticleTypes.f_123810_,
                        player.m_20185_() + Math.cos(angle) * 0.8,
                        player.m_20186_() + 0.15 + index % 5 * 0.35,
                        player.m_20189_() + Math.sin(angle) * 0.8,
                        Math.cos(angle) * 0.025, 0.035, Math.sin(angle) * 0.025);
            }
        }
    }

    private static void spawnAmbient(ClientLevel level, List<UUID> ids) {
        for (UUID id : ids) {
            Player player = level.m_46003_(id);
            if (player == null) continue;
            // Puts one particle per performer at a random angle on a circle of radius 0.7, between
            // 1 and 2 blocks above the feet.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            level.m_7106_(ParticleTypes.f_123758_,
                    player.m_20185_() + Math.cos(angle) * 0.7,
                    player.m_20186_() + 1.0 + level.f_46441_.m_188500_(),
                    player.m_20189_() + Math.sin(angle) * 0.7, 0.0, 0.02, 0.0);
        }
    }

    /**
     * Mutable per-session progress. It is touched only by the static methods above, and each is
     * keyed by its session id.
     */
    private static final class ActiveSession {
        private final StagePackets.StageStartS2C message;
        private final Set<UUID> pendingCorrections = new LinkedHashSet<>();
        private boolean stageStarted;
        private boolean localStarted;
        private boolean localCompleted;
        private boolean hasAuthority;
        /**
         * -1 never equals a shown count, which is at least 1, so the first countdown message is
         * always sent.
         */
        private int lastCountdown = -1;
        private long authoritativeServerTick;
        private long authorityReceivedAtClientTick;

        private ActiveSession(StagePackets.StageStartS2C message) {
            this.message = message;
        }

        private long effectiveServerTick(long clientTick) {
            if (!hasAuthority) return clientTick;
            // For example, a sync marks 1002 at client tick 500, so client tick 505 gives 1007. If
            // the client tick falls behind the mark, the clamp holds the value at 1002.
            return authoritativeServerTick + Math.max(0L,
                    clientTick - authorityReceivedAtClientTick);
        }
    }
}
