// Stand-in for Minecraft 1.20.1's AbstractClientPlayer, not the real class. As Emotecraft does to the real
// class, it implements IEmotePlayerEntity: it holds the player's running emote, which the client ticks.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;
import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity;
import io.github.kosmx.emotes.executor.emotePlayer.RunningEmote;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player implements IEmotePlayerEntity<RunningEmote> {
    private RunningEmote emote;
    private boolean forced;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public RunningEmote getEmote() { return emote; }

    @Override
    public void playEmote(KeyframeAnimation animation, int tick, boolean isForced) {
        emote = new RunningEmote(animation, tick);
        forced = isForced;
    }

    @Override
    public boolean isForcedEmote() { return forced; }

    /** Host: this player starts an emote (for another player: as received from its client); fires EMOTE_PLAY. */
    public void startEmote(KeyframeAnimation animation) {
        playEmote(animation, 0, false);
        ClientEmoteEvents.firePlay(animation, m_20148_());
    }

    /** Host: the emote stops (ended, or cancelled by the player moving); fires EMOTE_STOP. */
    public void stopEmote() {
        if (emote == null) return;
        KeyframeAnimation stopped = emote.getData();
        emote = null;
        ClientEmoteEvents.fireStop(stopped.getUuid(), m_20148_(), this instanceof LocalPlayer);
    }

    /** Host: one client tick of the running emote. */
    public void tickEmote() {
        if (emote != null && !emote.advance()) stopEmote();
    }
}
