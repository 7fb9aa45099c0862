// Small working replacement for Emotecraft's ClientEmoteEvents, not the real class: the callbacks fired when an
// emote starts or stops on a player of this client.
package io.github.kosmx.emotes.api.events.client;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.UUID;

public final class ClientEmoteEvents {
    public static final Event<EmotePlayEvent> EMOTE_PLAY = new Event<>();
    public static final Event<EmoteStopEvent> EMOTE_STOP = new Event<>();
    public static final Event<LocalEmoteStopEvent> LOCAL_EMOTE_STOP = new Event<>();

    @FunctionalInterface
    public interface EmotePlayEvent {
        void onEmotePlay(KeyframeAnimation emote, UUID userId);
    }

    @FunctionalInterface
    public interface EmoteStopEvent {
        void onEmoteStop(UUID emoteId, UUID userId);
    }

    @FunctionalInterface
    public interface LocalEmoteStopEvent {
        void onEmoteStop();
    }

    /** Fires EMOTE_PLAY. */
    public static void firePlay(KeyframeAnimation emote, UUID userId) {
        EMOTE_PLAY.listeners().forEach(listener -> listener.onEmotePlay(emote, userId));
    }

    /** Fires EMOTE_STOP, and LOCAL_EMOTE_STOP when the local player's emote stopped. */
    public static void fireStop(UUID emoteId, UUID userId, boolean local) {
        EMOTE_STOP.listeners().forEach(listener -> listener.onEmoteStop(emoteId, userId));
        if (local) LOCAL_EMOTE_STOP.listeners().forEach(LocalEmoteStopEvent::onEmoteStop);
    }

    private ClientEmoteEvents() {}
}
