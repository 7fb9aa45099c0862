// Small working replacement for Emotecraft's emote player, not the real class: its tick advances once a client
// tick, wraps from endTick back to returnToTick when the emote loops, and ends at stopTick when it does not.
package io.github.kosmx.emotes.executor.emotePlayer;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public final class RunningEmote implements IEmotePlayer {
    private final KeyframeAnimation data;
    private int tick;

    public RunningEmote(KeyframeAnimation data, int tick) {
        this.data = data;
        this.tick = tick;
    }

    @Override
    public boolean isRunning() { return true; }

    @Override
    public KeyframeAnimation getData() { return data; }

    @Override
    public int getTick() { return tick; }

    /** Advances one tick; returns false once a non-looping emote has reached its end. */
    public boolean advance() {
        tick++;
        if (data.isInfinite && tick > data.endTick) tick = data.returnToTick;
        return data.isInfinite || tick < data.stopTick;
    }
}
