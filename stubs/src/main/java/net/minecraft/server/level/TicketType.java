// Stand-in for the host class net.minecraft.server.level.TicketType.
package net.minecraft.server.level;

public record TicketType(String name) {
    public static final TicketType PORTAL = new TicketType("portal");
}
