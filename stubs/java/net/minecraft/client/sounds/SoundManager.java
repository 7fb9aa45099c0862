// Stand-in for Minecraft 1.20.1's SoundManager, not the real class (no audio device): keeps the sounds playing,
// ticks the tickable ones and drops those that stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        playing.add(sound);
    }

    /** Host: one client tick. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped()) tickable.m_7788_();
        }
        playing.removeIf(sound -> sound instanceof TickableSoundInstance tickable && tickable.isStopped());
    }

    /** Host: the sounds playing now. */
    public List<SoundInstance> playing() { return List.copyOf(playing); }
}
