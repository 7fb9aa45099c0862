// Stand-in for Minecraft 1.20.1's ClientLevel, not the real class: the client's copy of a server level, with
// the same game time and a client-side player for each of its players; it keeps the particles added.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public record Particle(ParticleOptions type, double x, double y, double z) {}

    private final ServerLevel source;
    private final Map<UUID, AbstractClientPlayer> players = new LinkedHashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_());
        this.source = source;
    }

    @Override
    public long m_46467_() { return source.m_46467_(); }

    @Override
    public List<AbstractClientPlayer> players() { return List.copyOf(players.values()); }

    /**
     * The speeds are dropped; a real client level passes them to the particle.
     */
    public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(type, x, y, z));
    }

    /** Host: the server level this level shows. */
    public ServerLevel source() { return source; }
    /** Host: the client-side players by id. */
    public Map<UUID, AbstractClientPlayer> playerMap() { return players; }
    /** Host: the particles added. */
    public List<Particle> particles() { return particles; }
}
