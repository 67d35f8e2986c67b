// Stand-in for the host class net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/** Chunk tickets: a count per chunk; a ticketed chunk stays loaded. */
public class ServerChunkCache {
    private final Map<ChunkPos, Integer> tickets = new HashMap<>();

    /**
     * Type and radius are ignored, unlike Minecraft's radius tickets.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.merge(pos, 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(pos, (k, n) -> n > 1 ? n - 1 : null);
    }

    public boolean hasTicket(ChunkPos pos) {
        return tickets.containsKey(pos);
    }
}
