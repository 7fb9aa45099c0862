/*
 * Connects server lifecycle, player logout, tick and command-registration events to TrackRegistry
 * and StageService through static @SubscribeEvent handlers. Tracks load once the server has
 * started, and stage state is cleared when it stops. A logging-out player is handed to
 * StageService.disconnect, and StageService.tick runs once per server tick. The emotestage command
 * offers status, stop and a gated reloadtracks.
 */
package com.allevel.emotestage.server;

import com.allevel.emotestage.track.TrackRegistry;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerEvents {
    @SubscribeEvent
    public static void started(ServerStartedEvent e) { TrackRegistry.load(); }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) { StageService.clear(e.getServer()); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Entities that are not a ServerPlayer are ignored, so disconnect only ever sees
        // server-side players.
        if (e.getEntity() instanceof ServerPlayer p) StageService.disconnect(p.f_8924_, p.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // ServerTickEvent fires in both START and END phases, so without this check the stage
        // update would run twice per tick.
        if (e.phase == TickEvent.Phase.END) StageService.tick(e.getServer());
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(
            Commands.m_82127_("emotestage")
                .then(Commands.m_82127_("status").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_(); c.getSource().m_288197_(() -> StageService.status(p), false); return 1;
                }))
                .then(Commands.m_82127_("stop").executes(c -> { StageService.stopByPlayer(c.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("reloadtracks").requires(s -> s.m_6761_(2)).executes(c -> {
                    int n = StageService.reloadTracks(c.getSource().m_81377_());
                    c.getSource().m_288197_(() -> Component.m_237110_("message.emotestage.tracks_reloaded", n), true);
                    // The reload count doubles as the command result, so a reload that accepts no
                    // tracks reports 0.
                    return n;
                }))
        );
    }

    private ServerEvents() {}
}
