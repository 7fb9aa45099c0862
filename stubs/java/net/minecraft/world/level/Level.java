// Stand-in for Minecraft 1.20.1's Level, not the real class: a dimension with a game time and its players.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public abstract class Level {
    public static final ResourceLocation DIMENSION_REGISTRY = new ResourceLocation("minecraft", "dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "the_nether"));

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;

    /**
     * Only a dimension key here; Minecraft's Level also takes level data, which supplies its game
     * time, and a dimension type.
     */
    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public abstract long m_46467_();

    /** Host: the players in this level. */
    public abstract List<? extends Player> players();

    public Player m_46003_(UUID id) {
        for (Player player : players()) if (player.m_20148_().equals(id)) return player;
        return null;
    }
}
