package com.allevel.emotestage.track;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class TrackDefinition {
    public String emote_uuid = "";
    public String emote_name = "";
    public String sound = "emotestage:music.demo";
    public float volume = 1f;
    public float pitch = 1f;
    public int duration_ticks = 160;
    public boolean loop = false;
    public double radius = 32;
    public boolean auto_play = true;
    public boolean particles = true;

    public boolean matches(UUID id, String name) { return matches(emote_uuid, emote_name, id, name); }

    /**
     * A parseable UUID that matches wins first; otherwise falls back to a case-insensitive,
     * trimmed name comparison. Blank or malformed UUIDs are skipped silently. Clients match the
     * bindings the server sends with the same rule.
     */
    public static boolean matches(String emote_uuid, String emote_name, UUID id, String name) {
        if (emote_uuid != null && !emote_uuid.isBlank()) {
            try { if (UUID.fromString(emote_uuid.trim()).equals(id)) return true; } catch (IllegalArgumentException ignored) {}
        }
        return emote_name != null && !emote_name.isBlank() && name != null && emote_name.trim().equalsIgnoreCase(name.trim());
    }

    /**
     * A track is valid only when its sound parses as a resource location; whether the sound is
     * registered is not checked here.
     */
    public boolean valid() { return sound != null && ResourceLocation.m_135820_(sound) != null; }
    public TrackCue toCue() { return new TrackCue(sound, volume, pitch, duration_ticks, loop, radius, particles, auto_play); }
}
