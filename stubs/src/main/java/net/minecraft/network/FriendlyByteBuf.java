// Stand-in for the host class net.minecraft.network.FriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/** A packet buffer: a netty buffer that payload codecs read and write. */
public class FriendlyByteBuf extends WrappedByteBuf {
    /**
     * Only wraps the buffer, unlike Minecraft's, which adds VarInt and string helpers.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
