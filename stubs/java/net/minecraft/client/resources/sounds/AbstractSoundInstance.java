// Stand-in for Minecraft 1.20.1's AbstractSoundInstance, not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() { return sound.getLocation(); }
    /**
     * This returns the stored volume unchanged; the game's class multiplies it by the resolved
     * sound's volume, which this stub never resolves.
     */
    @Override
    public float getVolume() { return f_119573_; }
    @Override
    public double getX() { return f_119575_; }
    @Override
    public double getY() { return f_119576_; }
    @Override
    public double getZ() { return f_119577_; }
}
