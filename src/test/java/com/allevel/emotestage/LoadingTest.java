/*
 * Boots the game through ExampleGame.start and checks, in one pass, that loading the mod
 * registered its key mapping, its common config, its network channel and its required local music
 * pack. It then checks that messages cross the channel both ways, and that the server tick and the
 * Emotecraft play callback both reach the mod. All steps share one running game, so each later
 * step relies on the ticks taken before it.
 */
package com.allevel.emotestage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevel.emotestage.client.ClientBootstrap;
import com.allevel.emotestage.client.ClientPacketHandler;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.example.ExampleGame;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.network.StagePackets;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadingTest {
    @TempDir
    static Path gameDir;

    @Test
    void bootRegistersTheModAndMessagesCrossBothWays() {
        ExampleGame game = ExampleGame.start(gameDir);
        Minecraft client = game.client();

        // OPEN_STAGE reaches this list through the RegisterKeyMappingsEvent that loadMod posts
        // with client.keyMappings().
        assertTrue(client.keyMappings().contains(ClientBootstrap.OPEN_STAGE));
        assertEquals(74, ClientBootstrap.OPEN_STAGE.getKey());
        assertSame(StageConfig.SPEC, ModLoadingContext.get().config(ModConfig.Type.COMMON));
        // Counts every message type registered on the emotestage:main channel, so adding or
        // removing a packet changes this number.
        assertEquals(17, NetworkRegistry.channel(new ResourceLocation("emotestage", "main")).messageCount());
        // The pack comes from the pack source that loadMod hands over with AddPackFindersEvent,
        // and being required it cannot be switched off.
        assertTrue(client.packs().stream().anyMatch(pack -> pack.getId().equals("emotestage_local_music") && pack.isRequired()));

        // Client to server and back: the state request is answered with the player list.
        StageNetwork.sendToServer(new StagePackets.RequestStateC2S());
        game.tick(2);
        // Two players, because start joined both Dev and Alex.
        assertEquals(2, ClientPacketHandler.players().size());

        // The server tick event drives the heartbeats of a running session.
        game.tick(25);
        // The 25 ticks before this let the client advertise its catalog, which holds DANCE, since
        // that happens 20 ticks after login.
        StageNetwork.sendToServer(new StagePackets.SoloC2S(ExampleGame.DANCE.getUuid()));
        game.tick(2);
        // Records how many sync messages were already sent, so the check below can ask for exactly
        // one more after one resync interval.
        int heartbeats = game.local.received(StagePackets.StageSyncS2C.class).size();
        game.tick(StageConfig.RESYNC_INTERVAL_TICKS.get());
        // One resync interval of ticks yields exactly one more heartbeat.
        assertEquals(heartbeats + 1, game.local.received(StagePackets.StageSyncS2C.class).size());

        // The Emotecraft play callback reaches the mod: Alex waving starts the demo track's music.
        AbstractClientPlayer alex = (AbstractClientPlayer) client.f_91073_.m_46003_(ExampleGame.OTHER_ID);
        alex.startEmote(ExampleGame.WAVING);
        game.tick(1);
        // Alex's client-side player starts WAVING, and one tick later a sound is playing.
        assertFalse(client.m_91106_().playing().isEmpty());
    }
}
