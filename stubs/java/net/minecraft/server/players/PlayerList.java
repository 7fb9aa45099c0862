// Stand-in for Minecraft 1.20.1's PlayerList, not the real class: the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /**
     * Read-only here; Minecraft hands out its list.
     */
    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); }

    /** Host: a player joins. */
    public void add(ServerPlayer player) { players.add(player); }

    /** Host: a player is gone. */
    public void remove(ServerPlayer player) { players.remove(player); }
}
