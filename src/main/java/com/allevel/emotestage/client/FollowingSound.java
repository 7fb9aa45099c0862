/*
 * Plays a looping or timed sound under the RECORDS source at the average position of a list of
 * performers, fading volume linearly with the listener's distance. The constructor copies the
 * performer list, fixes pitch and looping, rounds the radius and places the sound once. Each
 * m_7788_ call counts age against durationTicks, then recomputes position and volume through
 * updatePosition, stopping after more than 20 consecutive calls with no performer found.
 * setBaseVolume changes only the stored base, which updatePosition applies on its next successful
 * run.
 */
package com.allevel.emotestage.client;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class FollowingSound extends AbstractTickableSoundInstance {
    private final List<UUID> performers;
    private final int durationTicks;
    private final int radius;
    private float baseVolume;
    private int age;
    private int missingTicks;

    public FollowingSound(SoundEvent sound, List<UUID> performers, float volume, float pitch, boolean looping, int duration, double radius) {
        super(sound, SoundSource.RECORDS, RandomSource.m_216327_());
        this.performers = List.copyOf(performers);
        this.baseVolume = volume;
        // Initial volume with no distance falloff; replaced once updatePosition finds both a
        // performer and a listener.
        this.f_119573_ = volume * ClientPreferences.globalVolume();
        this.f_119574_ = pitch;
        this.f_119578_ = looping;
        this.f_119579_ = 0;
        this.f_119582_ = false;
        // Built-in attenuation is off because updatePosition applies its own linear falloff.
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.durationTicks = duration;
        // Rounded up and at least 1, so 0.3 becomes 1 and 12.2 becomes 13, which also keeps the
        // later division nonzero.
        this.radius = Math.max(1, (int) Math.ceil(radius));
        updatePosition();
    }

    @Override
    public void m_7788_() {
        // A duration of 0 or less means no limit; with 100 the sound stops on the 100th call.
        if (durationTicks > 0 && ++age >= durationTicks) {
            m_119609_();
            return;
        }
        // Stop once no performer has been found for more than 20 ticks in a row
        if (!updatePosition()) {
            if (++missingTicks > 20) {
                m_119609_();
            }
        } else if (missingTicks > 0) {
            missingTicks = 0;
        }
    }

    public void finish() {
        m_119609_();
    }

    public void setBaseVolume(float value) {
        // Clamped to 0–4, so 5 becomes 4 and -1 becomes 0.
        this.baseVolume = Math.max(0F, Math.min(4F, value));
    }

    private boolean updatePosition() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return false;
        }
        double x = 0;
        double y = 0;
        double z = 0;
        int n = 0;
        for (UUID id : performers) {
            Player p = level.m_46003_(id);
            if (p != null) {
                x += p.m_20185_();
                // The height point is 0.55 of m_20206_ above m_20186_, so the sound sits a little
                // above mid-body.
                y += p.m_20186_() + p.m_20206_() * 0.55;
                z += p.m_20189_();
                n++;
            }
        }
        // With no performer loaded the previous position is kept and false counts toward
        // missingTicks.
        if (n == 0) {
            return false;
        }
        this.f_119575_ = x / n;
        this.f_119576_ = y / n;
        this.f_119577_ = z / n;
        Player listener = Minecraft.m_91087_().f_91074_;
        if (listener != null) {
            // Volume falls to zero at the radius: base 1, global 0.5, radius 16 and distance 8
            // give 1 * 0.5 * 0.5 = 0.25; at 16 or beyond it is 0.
            double distance = Math.sqrt(listener.m_20275_(this.f_119575_, this.f_119576_, this.f_119577_));
            this.f_119573_ = (float) (baseVolume * ClientPreferences.globalVolume() * Math.max(0, 1.0 - distance / radius));
        }
        return true;
    }
}
