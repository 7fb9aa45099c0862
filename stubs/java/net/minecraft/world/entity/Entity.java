// Stand-in for Minecraft 1.20.1's Entity, not the real class: an id, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    /**
     * Fixed at 1.8 here; Minecraft takes it from the entity's current dimensions.
     */
    public float m_20206_() { return 1.8F; }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double m_20275_(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Host: moves the entity. */
    public void setPos(double newX, double newY, double newZ) {
        x = newX;
        y = newY;
        z = newZ;
    }

    /** Host: moves the entity to another level. */
    public void setLevel(Level newLevel) { level = newLevel; }
}
