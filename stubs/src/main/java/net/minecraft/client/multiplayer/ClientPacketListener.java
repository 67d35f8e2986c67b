// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** The client's connection: which server player it plays as, and the payloads waiting for the next tick. */
public class ClientPacketListener {
    private final ServerPlayer player;
    private final List<CustomPacketPayload> inbound = new ArrayList<>();

    public ClientPacketListener(ServerPlayer player) {
        this.player = player;
    }

    /** The server-side player this connection belongs to. */
    public ServerPlayer serverPlayer() {
        return player;
    }

    public void queue(CustomPacketPayload payload) {
        inbound.add(payload);
    }

    /** Takes every waiting payload, oldest first. */
    public List<CustomPacketPayload> drain() {
        List<CustomPacketPayload> out = List.copyOf(inbound);
        inbound.clear();
        return out;
    }
}
