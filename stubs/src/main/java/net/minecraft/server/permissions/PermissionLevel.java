// Stand-in for the host class net.minecraft.server.permissions.PermissionLevel.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public boolean isAtLeast(PermissionLevel other) {
        return ordinal() >= other.ordinal();
    }
}
