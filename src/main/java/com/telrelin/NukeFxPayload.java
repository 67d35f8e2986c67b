/*
 * Packs an effect position and seed into one comma-separated UTF-8 string for the server-to-client
 * packet, and decode reverses encode field by field.
 */
package com.telrelin;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: nuke effect at a position, with a seed. */
public record NukeFxPayload(double x, double y, double z, long seed) implements CustomPacketPayload {
    public static final Type<NukeFxPayload> TYPE = new Type<>(TelreLin.id("nuke_fx"));
    public static final StreamCodec<FriendlyByteBuf, NukeFxPayload> CODEC =
            ByteBufCodecs.STRING_UTF8.map(NukeFxPayload::decode, NukeFxPayload::encode).cast();

    private static NukeFxPayload decode(String s) {
        // Expects the four fields encode writes. Fewer throws on p[3], and a non-numeric field
        // throws NumberFormatException.
        String[] p = s.split(",");
        return new NukeFxPayload(Double.parseDouble(p[0]), Double.parseDouble(p[1]),
                Double.parseDouble(p[2]), Long.parseLong(p[3]));
    }

    private String encode() {
        // Locale.ROOT rules out a ',' decimal mark that would add fields to the split. For example
        // (1.5, 64, -2.25, 7) encodes as 1.500,64.000,-2.250,7.
        return String.format(Locale.ROOT, "%.3f,%.3f,%.3f,%d", x, y, z, seed);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
