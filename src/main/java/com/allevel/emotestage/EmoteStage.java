/*
 * Entry point of the mod. The constructor registers the common config spec, sets up the packet
 * channel and subscribes the server event handlers to the Forge bus. On the physical client it
 * also runs the client bootstrap, and LOGGER is the shared logger that the other classes use for
 * errors.
 */
package com.allevel.emotestage;

import com.allevel.emotestage.client.ClientBootstrap;
import com.allevel.emotestage.config.StageConfig;
import com.allevel.emotestage.network.StageNetwork;
import com.allevel.emotestage.server.ServerEvents;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(EmoteStage.MOD_ID)
public final class EmoteStage {
    public static final String MOD_ID = "emotestage";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EmoteStage() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, StageConfig.SPEC);
        StageNetwork.register();
        MinecraftForge.EVENT_BUS.register(ServerEvents.class);
        // Passing a supplier of a method reference keeps the client-only bootstrap class from
        // being loaded on a dedicated server.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientBootstrap::init);
    }
}
