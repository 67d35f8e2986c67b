// Stand-in for the host class net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;

/** Called once the server's command dispatcher exists. */
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(hs -> (d, r, e) -> hs.forEach(h -> h.register(d, r, e)));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, RegistryAccess registryAccess,
                  Commands.CommandSelection environment);
}
