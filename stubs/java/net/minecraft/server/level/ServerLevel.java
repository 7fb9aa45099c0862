// Stand-in for Minecraft 1.20.1's ServerLevel, not the real class: its game time advances one a tick.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public long m_46467_() { return gameTime; }

    @Override
    public List<ServerPlayer> players() {
        return server.m_6846_().m_11314_().stream().filter(player -> player.m_9236_() == this).toList();
    }

    /** Host: one server tick. */
    public void tick() { gameTime++; }
}
