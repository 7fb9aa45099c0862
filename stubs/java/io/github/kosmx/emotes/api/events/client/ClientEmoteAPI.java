// Small working replacement for Emotecraft's ClientEmoteAPI, not the real class: the emotes loaded for this
// client (the host adds them) and playing or stopping the local player's emote.
package io.github.kosmx.emotes.api.events.client;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class ClientEmoteAPI {
    private static final List<KeyframeAnimation> LOADED = new ArrayList<>();

    public static Collection<KeyframeAnimation> clientEmoteList() {
        return List.copyOf(LOADED);
    }

    /** Plays an emote on the local player, or stops it when null; an emote this client has not loaded is refused. */
    public static boolean playEmote(KeyframeAnimation animation) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        if (animation == null) {
            player.stopEmote();
            return true;
        }
        if (!LOADED.contains(animation)) return false;
        player.startEmote(animation);
        return true;
    }

    /** Host: the emotes this client has loaded. */
    public static List<KeyframeAnimation> loaded() { return LOADED; }

    private ClientEmoteAPI() {}
}
