// Stand-in for the host class net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {
    }

    public static final Event<Join> JOIN = new Event<>(hs -> (h, s, m) -> hs.forEach(x -> x.onPlayReady(h, s, m)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(hs -> (h, m) -> hs.forEach(x -> x.onPlayDisconnect(h, m)));

    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
