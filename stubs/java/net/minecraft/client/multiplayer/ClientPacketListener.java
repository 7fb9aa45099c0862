// Stand-in for Minecraft 1.20.1's ClientPacketListener, not the real class: the client's tab list.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    public PlayerInfo m_104949_(UUID id) { return players.get(id); }

    /** Host: the entry of a player, made when first asked for. */
    public PlayerInfo info(UUID id) { return players.computeIfAbsent(id, key -> new PlayerInfo()); }
}
