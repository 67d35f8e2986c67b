// Stand-in for the host class net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-side receivers for server-to-client payloads, one per payload type. */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver is handed besides the payload. */
    public record Context(Minecraft client) {
    }

    /** Registers the receiver for a type; false (and the old one kept) if that type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Stand-in: hands a received payload to its type's receiver; false if there is none. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(CustomPacketPayload payload, Minecraft client) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (h == null) return false;
        h.receive(payload, new Context(client));
        return true;
    }
}
