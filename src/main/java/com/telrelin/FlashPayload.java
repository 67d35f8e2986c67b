/*
 * Defines a one-float server-to-client packet: the codec writes and reads strength as a raw float,
 * and TYPE binds the record to the chaos_mod:nuke_flash identifier.
 */
package com.telrelin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client whiteout. */
public record FlashPayload(float strength) implements CustomPacketPayload {
    public static final Type<FlashPayload> TYPE = new Type<>(TelreLin.id("nuke_flash"));
    public static final StreamCodec<FriendlyByteBuf, FlashPayload> CODEC =
            ByteBufCodecs.FLOAT.map(FlashPayload::new, FlashPayload::strength).cast();

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
