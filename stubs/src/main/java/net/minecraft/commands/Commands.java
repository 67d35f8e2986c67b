// Stand-in for the host class net.minecraft.commands.Commands.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/**
 * The server's commands: registered ones (the mod's /chaos) go through the dispatcher; any other
 * line is a vanilla command, logged and, for the verbs the mod reads back, carried out.
 */
public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        // Unregistered lines are logged and run here; Minecraft sends every command, vanilla ones
        // too, through its dispatcher.
        if (!dispatcher.isRegistered(command)) {
            source.getServer().log("[command] " + command);
            VanillaCommands.run(source, command);
            return;
        }
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
        }
    }
}
