// Stand-in for the host class net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with what permission, and whether its output is shown. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final PermissionLevel permission;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                              PermissionLevel permission, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permission = permission;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public PermissionLevel permissionLevel() { return permission; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new SimpleCommandExceptionType(Component.literal("A player is required to run this command here")).create();
    }

    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(server, l, position, entity, permission, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, entity, permission, true);
    }

    public CommandSourceStack withEntity(Entity e) {
        return new CommandSourceStack(server, level, position, e, permission, silent);
    }

    public CommandSourceStack withPosition(Vec3 p) {
        return new CommandSourceStack(server, level, p, entity, permission, silent);
    }

    /**
     * broadcastToOps is ignored here and the text goes to the server's chat, unlike Minecraft,
     * which sends it to the command's source and, when asked, to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) server.chat(message.get().getString());
    }

    /**
     * Marked only by an "[error]" prefix in this stub, where Minecraft sends the message to the
     * source in red.
     */
    public void sendFailure(Component message) {
        if (!silent) server.chat("[error] " + message.getString());
    }
}
