// Stand-in for the host class net.minecraft.server.players.PlayerList.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players online. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        // Names are matched case-sensitively here, while Minecraft's lookup ignores case.
        for (ServerPlayer p : players) if (p.getName().getString().equals(name)) return p;
        return null;
    }

    public void add(ServerPlayer p) {
        players.add(p);
    }

    public void remove(ServerPlayer p) {
        players.remove(p);
    }
}
