// Stand-in for Minecraft 1.20.1's ServerPlayer, not the real class: the server's side of a player; it keeps the
// network messages sent to it, so a run can read what a player got.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final List<Object> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** Host: the messages this player's connection received, decoded, oldest first. */
    public List<Object> received() { return received; }

    /** Host: the messages of one type this player received. */
    public <T> List<T> received(Class<T> type) {
        return received.stream().filter(type::isInstance).map(type::cast).toList();
    }
}
