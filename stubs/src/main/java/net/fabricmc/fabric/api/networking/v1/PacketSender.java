// Stand-in for the host class net.fabricmc.fabric.api.networking.v1.PacketSender.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads over one connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
