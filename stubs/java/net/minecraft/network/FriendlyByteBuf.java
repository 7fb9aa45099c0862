// Stand-in for Minecraft 1.20.1's FriendlyByteBuf, not the real class: the game's wire helpers (VarInt, UUID,
// length-checked UTF-8, JSON components) over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * This class wraps a ByteBuf rather than being one, as the game's class is, so only the few
 * delegating reads and writes below exist.
 */
public class FriendlyByteBuf {
    private static final int MAX_COMPONENT_LENGTH = 262_144;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // This throws IllegalStateException where the game throws a plain RuntimeException for
            // an over-long VarInt.
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte current = source.readByte();
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            // The game throws netty's EncoderException for both size checks; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            // The game throws netty's DecoderException on a bad length; this stub throws
            // IllegalStateException here and for an over-long decoded string.
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length);
        }
        String value = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.Serializer.toJson(component), MAX_COMPONENT_LENGTH);
    }

    public Component m_130238_() {
        return Component.Serializer.fromJson(m_130136_(MAX_COMPONENT_LENGTH));
    }

    public ByteBuf writeInt(int value) { return source.writeInt(value); }
    public int readInt() { return source.readInt(); }
    public ByteBuf writeLong(long value) { return source.writeLong(value); }
    public long readLong() { return source.readLong(); }
    public ByteBuf writeFloat(float value) { return source.writeFloat(value); }
    public float readFloat() { return source.readFloat(); }
    public ByteBuf writeDouble(double value) { return source.writeDouble(value); }
    public double readDouble() { return source.readDouble(); }
    public ByteBuf writeBoolean(boolean value) { return source.writeBoolean(value); }
    public boolean readBoolean() { return source.readBoolean(); }
    public int readableBytes() { return source.readableBytes(); }
}
