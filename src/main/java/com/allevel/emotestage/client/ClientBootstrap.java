/*
 * Client-only setup run from the mod constructor. It loads stored preferences and the local music
 * library, then attaches key registration and the local music pack finder to the mod event bus. It
 * registers ClientEvents on the Forge bus and routes emote play, stop and local-stop callbacks
 * from the emotes API to ClientEvents.
 */
package com.allevel.emotestage.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ClientBootstrap {
    /**
     * Bound to J by default in the mod's own controls category. ClientEvents drains its presses
     * every client tick to open the stage screen.
     */
    public static final KeyMapping OPEN_STAGE = new KeyMapping(
        "key.emotestage.open",
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_J,
        "key.categories.emotestage"
    );

    public static void init() {
        ClientPreferences.initialize();
        ClientMusicLibrary.initialize();
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientBootstrap::registerKeys);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientMusicLibrary::addPackFinders);
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        ClientEmoteEvents.EMOTE_PLAY.register(ClientEvents::onEmotePlay);
        ClientEmoteEvents.EMOTE_STOP.register(ClientEvents::onEmoteStop);
        ClientEmoteEvents.LOCAL_EMOTE_STOP.register(ClientEvents::onLocalEmoteStop);
    }

    private static void registerKeys(RegisterKeyMappingsEvent e) {
        e.register(OPEN_STAGE);
    }

    private ClientBootstrap() {}
}
