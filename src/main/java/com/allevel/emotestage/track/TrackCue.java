/*
 * Immutable cue describing how one emote's track plays, clamped on construction and written to or
 * read from a FriendlyByteBuf field by field.
 */
package com.allevel.emotestage.track;

import net.minecraft.network.FriendlyByteBuf;

public record TrackCue(String sound, float volume, float pitch, int durationTicks, boolean looping,
        double radius, boolean particles, boolean autoPlay) {
    /**
     * The clamps keep a null sound as empty, volume between 0 and 4, pitch between 0.25 and 4,
     * duration at least 0 and radius between 1 and 256, so a volume of 6 becomes 4 and a radius of
     * 0.5 becomes 1.
     */
    public TrackCue { sound = sound == null ? "" : sound; volume = Math.max(0f, Math.min(volume, 4f)); pitch = Math.max(.25f, Math.min(pitch, 4f)); durationTicks = Math.max(0, durationTicks); radius = Math.max(1, Math.min(radius, 256)); }
    public void encode(FriendlyByteBuf b) { b.m_130072_(sound, 256); b.writeFloat(volume); b.writeFloat(pitch); b.m_130130_(durationTicks); b.writeBoolean(looping); b.writeDouble(radius); b.writeBoolean(particles); b.writeBoolean(autoPlay); }
    /**
     * Reads fields in exactly the order encode writes them, and the values decoded here pass
     * through the same clamps again.
     */
    public static TrackCue decode(FriendlyByteBuf b) { return new TrackCue(b.m_130136_(256), b.readFloat(), b.readFloat(), b.m_130242_(), b.readBoolean(), b.readDouble(), b.readBoolean(), b.readBoolean()); }
}
