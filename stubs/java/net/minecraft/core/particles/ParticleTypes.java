// Stand-in for Minecraft 1.20.1's ParticleTypes, not the real class: the two particles the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("note");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("end_rod");

    private ParticleTypes() {}
}
