// Stand-in for Forge 47's FMLEnvironment, not the real class: the host runs a game client (with its
// integrated server), so the dist is CLIENT.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
