/*
 * Client event glue for the stage feature. About twenty ticks after login it advertises the local
 * catalog once, and on logout it clears the catalog and packet handler state. At the end of each
 * tick it opens the stage screen for every queued key press and advances the stage manager. Emote
 * API callbacks are queued onto the client thread with execute before they touch music or stage
 * state.
 */
package com.allevel.emotestage.client;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientEvents {
    /**
     * -1 means idle. A positive value counts down once per end-of-tick, and 0 triggers a single
     * refreshAndAdvertise before the value returns to -1.
     */
    private static int advertiseDelay = -1;

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn e) {
        advertiseDelay = 20;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        advertiseDelay = -1;
        ClientCatalog.clear();
        ClientPacketHandler.reset();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While either checked field is null, the countdown, key handling and stage ticking all
        // pause.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (advertiseDelay == 0) {
            ClientCatalog.refreshAndAdvertise();
            advertiseDelay = -1;
        } else if (advertiseDelay > 0) advertiseDelay--;

        while (ClientBootstrap.OPEN_STAGE.m_90859_()) mc.m_91152_(new EmoteStageScreen());
        ClientStageManager.tick();
    }

    public static void onEmotePlay(KeyframeAnimation animation, UUID user) {
        Minecraft.m_91087_().execute(() -> {
            // The stage manager can veto automatic music for a given user and emote pair.
            if (!ClientStageManager.suppressesAutomatic(user, animation.getUuid())) {
                ClientMusicManager.startAutomatic(ClientCatalog.infoOf(animation), user);
            }
        });
    }

    public static void onEmoteStop(UUID emote, UUID user) {
        Minecraft.m_91087_().execute(() -> ClientMusicManager.stopAutomatic(user));
    }

    public static void onLocalEmoteStop() {
        Minecraft.m_91087_().execute(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                // Automatic music is keyed by user UUID, so this stops only the local player's
                // track.
                ClientMusicManager.stopAutomatic(minecraft.f_91074_.m_20148_());
            }
            ClientStageManager.onLocalEmoteStop();
        });
    }

    private ClientEvents() {}
}
