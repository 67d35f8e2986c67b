// Stand-in for the host class net.minecraft.world.item.component.UseCooldown.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** An item's use cooldown: its length and the group whose stacks share it (else the item's own). */
public record UseCooldown(float seconds, Optional<Identifier> cooldownGroup) {
}
