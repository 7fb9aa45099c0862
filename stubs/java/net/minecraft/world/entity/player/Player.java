// Stand-in for Minecraft 1.20.1's Player, not the real class: keeps the messages shown to the player (chat and
// action bar) and the sounds played for it, so a run can read them.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> actionBar = new ArrayList<>();
    private final List<SoundEvent> sounds = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
    }

    public GameProfile m_36316_() { return profile; }

    public void m_5661_(Component message, boolean onActionBar) {
        (onActionBar ? actionBar : chat).add(message);
    }

    /**
     * Volume and pitch are ignored; nothing plays, the sound is only recorded.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        sounds.add(sound);
    }

    /** Host: chat lines shown to this player. */
    public List<Component> chat() { return chat; }
    /** Host: action bar lines shown to this player. */
    public List<Component> actionBar() { return actionBar; }
    /** Host: sounds played for this player. */
    public List<SoundEvent> sounds() { return sounds; }
}
