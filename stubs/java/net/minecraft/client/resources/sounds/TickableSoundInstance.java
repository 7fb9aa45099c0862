// Stand-in for Minecraft 1.20.1's TickableSoundInstance, not the real class.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void m_7788_();
}
