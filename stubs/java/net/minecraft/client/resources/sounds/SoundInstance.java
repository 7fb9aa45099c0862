// Stand-in for Minecraft 1.20.1's SoundInstance, not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    ResourceLocation getLocation();

    float getVolume();

    double getX();

    double getY();

    double getZ();
}
