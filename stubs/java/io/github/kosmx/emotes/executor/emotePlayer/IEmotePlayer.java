// Small working replacement for Emotecraft's IEmotePlayer, not the real interface: a running emote.
package io.github.kosmx.emotes.executor.emotePlayer;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public interface IEmotePlayer {
    boolean isRunning();

    KeyframeAnimation getData();

    int getTick();
}
