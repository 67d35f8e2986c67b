// Stand-in for the host class net.minecraft.network.codec.ByteBufCodecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Codecs for plain values on a netty buffer. */
public final class ByteBufCodecs {
    private static final int MAX_STRING_BYTES = 32767 * 3;

    /** A string as its UTF-8 byte count (a VarInt) followed by the bytes. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override public String decode(ByteBuf buffer) {
            int length = readVarInt(buffer);
            // Only the byte count is checked here; Minecraft's codec also rejects a decoded string
            // longer than 32767 characters, and it throws a DecoderException.
            if (length < 0 || length > MAX_STRING_BYTES || length > buffer.readableBytes())
                throw new IllegalStateException("Bad string length " + length + " with " + buffer.readableBytes() + " bytes left");
            String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
            buffer.skipBytes(length);
            return value;
        }

        @Override public void encode(ByteBuf buffer, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // Minecraft's encoder throws an EncoderException here.
            if (bytes.length > MAX_STRING_BYTES) throw new IllegalStateException("String too long: " + bytes.length + " bytes");
            writeVarInt(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    public static final StreamCodec<ByteBuf, Float> FLOAT = new StreamCodec<>() {
        @Override public Float decode(ByteBuf buffer) { return buffer.readFloat(); }
        @Override public void encode(ByteBuf buffer, Float value) { buffer.writeFloat(value); }
    };

    private ByteBufCodecs() {
    }

    /** Seven bits per byte, low bits first; the high bit says another byte follows. */
    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
