/*
 * Sends a generic effect event from server to client by packing every field into one UTF-8 string,
 * so encode and decode must agree on field order and on the '|' separator.
 */
package com.telrelin;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: a generic effect event (kind, position, seed and extra data),
 *  sent as one '|'-separated string. */
public record FxPayload(String kind, double x, double y, double z, long seed, String extra)
        implements CustomPacketPayload {
    public static final Type<FxPayload> TYPE = new Type<>(TelreLin.id("fx"));
    public static final StreamCodec<FriendlyByteBuf, FxPayload> CODEC =
            ByteBufCodecs.STRING_UTF8.map(FxPayload::decode, FxPayload::encode).cast();

    private static FxPayload decode(String s) {
        // The -1 limit keeps trailing empty fields, so an empty extra still yields six parts.
        // Fewer than five fields throws on p[4], and a missing sixth field becomes an empty extra.
        String[] p = s.split("\\|", -1);
        return new FxPayload(p[0], Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                Double.parseDouble(p[3]), Long.parseLong(p[4]), p.length > 5 ? p[5] : "");
    }

    private String encode() {
        // Locale.ROOT keeps '.' as the decimal mark that parseDouble reads back. Coordinates are
        // rounded to three decimals, so 10.12345 arrives as 10.123. kind must not contain '|',
        // since decode splits on every one.
        return String.format(Locale.ROOT, "%s|%.3f|%.3f|%.3f|%d|%s",
                kind, x, y, z, seed, extra);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
