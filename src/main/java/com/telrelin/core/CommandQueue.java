/*
 * Wraps a command so that running it only queues the action, then executes queued actions from
 * `tick`, which the server must call each tick. Queueing requires a player source. At run time
 * each entry is re-checked against the current server, the player list and the source's level
 * before the action runs. Results are reported to the source through success or failure messages.
 * `resetSession` drops everything still queued.
 */
package com.telrelin.core;

import com.telrelin.TelreLin;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Defers a player's command action to the server tick instead of running it inside command execution.
 * The action only runs if the player is still online and in the same level.
 */
public final class CommandQueue {
    private CommandQueue() {
    }

    /**
     * The whole context is kept, so the action later sees the original source, arguments and input
     * text.
     */
    private record Pending(CommandContext<CommandSourceStack> context,
                           Command<CommandSourceStack> action) {
    }

    private static final Queue<Pending> PENDING = new ArrayDeque<>();

    public static Command<CommandSourceStack> defer(
            Command<CommandSourceStack> action) {
        return context -> {
            // A non-player source throws a CommandSyntaxException here, so nothing is queued and
            // the sender gets the error.
            context.getSource().getPlayerOrException();
            PENDING.add(new Pending(context, action));
            // Success is reported before the action runs; the real outcome reaches the player
            // later via sendSuccess or sendFailure.
            return Command.SINGLE_SUCCESS;
        };
    }

    /** Runs the actions queued before this tick; anything queued while running waits for the next tick. */
    public static void tick(MinecraftServer server) {
        // The size is snapshotted first. With 3 queued, if an action queues 1 more, only the 3 run
        // now and the new one waits for the next tick.
        int count = PENDING.size();
        for (int i = 0; i < count; i++) {
            Pending pending = PENDING.remove();
            CommandSourceStack source = pending.context().getSource();
            ServerPlayer player = source.getPlayer();
            // The entry is skipped silently if the server differs, the source has no player, the
            // player reconnected (the list now holds a different object), or the player changed
            // level.
            if (source.getServer() != server || player == null
                    || server.getPlayerList().getPlayer(player.getUUID()) != player
                    || player.level() != source.getLevel()) continue;
            try {
                // The action's int return value is ignored; only exceptions decide which message
                // is sent.
                pending.action().run(pending.context());
                source.sendSuccess(() -> Component.literal("Started /"
                        + pending.context().getInput()), false);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(
                        e.getRawMessage().getString()));
            } catch (RuntimeException e) {
                // Other runtime errors are logged with the stack trace, and the player gets a
                // generic message.
                TelreLin.LOGGER.error(
                        "Could not start /{}",
                        pending.context().getInput(), e);
                source.sendFailure(Component.literal(
                        "Could not start that event. See the game log for details."));
            }
        }
    }

    public static void resetSession() {
        // Pending actions are dropped without running or any message.
        PENDING.clear();
    }
}
