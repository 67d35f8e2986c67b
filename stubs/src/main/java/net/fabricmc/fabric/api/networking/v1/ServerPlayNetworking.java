// Stand-in for the host class net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * Encodes the payload with its registered codec, decodes a copy from the bytes, and queues the
     * copy for the client playing as this player (dropped if no client is). A codec that leaves
     * bytes unread fails here, as the real connection would.
     */
    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        StreamCodec<? super FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay()
                .codec((CustomPacketPayload.Type<CustomPacketPayload>) payload.type());
        ByteBuf bytes = Unpooled.buffer();
        codec.encode(new FriendlyByteBuf(bytes), payload);
        CustomPacketPayload copy = codec.decode(new FriendlyByteBuf(bytes));
        if (bytes.isReadable()) {
            throw new IllegalStateException(payload.type().id() + ": " + bytes.readableBytes() + " bytes left after decoding");
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() == player) connection.queue(copy);
    }
}
