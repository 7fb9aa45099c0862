// Stand-in for Minecraft 1.20.1's SoundEvents, not the real class: the one sound the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11871_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.experience_orb.pickup"));

    private SoundEvents() {}
}
