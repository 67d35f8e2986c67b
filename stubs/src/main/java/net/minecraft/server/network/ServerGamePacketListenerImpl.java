// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A player's connection. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }
}
