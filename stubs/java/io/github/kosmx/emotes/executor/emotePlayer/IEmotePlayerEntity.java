// Small working replacement for Emotecraft's IEmotePlayerEntity, not the real interface: a player that plays emotes.
package io.github.kosmx.emotes.executor.emotePlayer;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public interface IEmotePlayerEntity<T extends IEmotePlayer> {
    T getEmote();

    void playEmote(KeyframeAnimation emote, int tick, boolean isForced);

    boolean isForcedEmote();
}
