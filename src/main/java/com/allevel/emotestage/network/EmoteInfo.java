/*
 * Describes one emote as it travels over the network: its id, a name, a fingerprint, a length in
 * ticks and a looping flag. The compact constructor normalises every instance, including those
 * built by decode, and encode and decode handle the fields in the same order.
 */
package com.allevel.emotestage.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record EmoteInfo(UUID id, String name, int fingerprint, int lengthTicks, boolean looping) {
    public static final int MAX_NAME_LENGTH = 128;

    public EmoteInfo {
        Objects.requireNonNull(id, "id");
        // A null or blank name falls back to the id text, and a longer name is cut to 128
        // characters, the same limit used on the wire.
        name = name == null || name.isBlank() ? id.toString() : name.substring(0, Math.min(name.length(), MAX_NAME_LENGTH));
        // The length is clamped to 1 through 72000 ticks, so 0 becomes 1 and 100000 becomes 72000.
        lengthTicks = Math.max(1, Math.min(lengthTicks, 72_000));
    }

    /**
     * The name is not compared, so two entries that differ only in name still match.
     */
    public boolean exactlyMatches(EmoteInfo other) {
        return other != null
                && id.equals(other.id)
                && fingerprint == other.fingerprint
                && lengthTicks == other.lengthTicks
                && looping == other.looping;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(id);
        buffer.m_130072_(name, MAX_NAME_LENGTH);
        buffer.writeInt(fingerprint);
        buffer.m_130130_(lengthTicks);
        buffer.writeBoolean(looping);
    }

    /**
     * Reads the fields in the order encode writes them, and the values pass through the compact
     * constructor, so received data gets the same clamping.
     */
    public static EmoteInfo decode(FriendlyByteBuf buffer) {
        return new EmoteInfo(
                buffer.m_130259_(),
                buffer.m_130136_(MAX_NAME_LENGTH),
                buffer.readInt(),
                buffer.m_130242_(),
                buffer.readBoolean()
        );
    }
}
