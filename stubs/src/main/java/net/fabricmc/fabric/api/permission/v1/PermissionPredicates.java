// Stand-in for the host class net.fabricmc.fabric.api.permission.v1.PermissionPredicates.
package net.fabricmc.fabric.api.permission.v1;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;

public final class PermissionPredicates {
    private PermissionPredicates() {
    }

    /** No permission plugin here: the source's own level decides. */
    public static Predicate<CommandSourceStack> require(Identifier permission, PermissionLevel level) {
        return source -> source.permissionLevel().isAtLeast(level);
    }
}
