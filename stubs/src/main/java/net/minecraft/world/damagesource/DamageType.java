// Stand-in for the host class net.minecraft.world.damagesource.DamageType.
package net.minecraft.world.damagesource;

/** A damage type as its data file describes it. */
public record DamageType(String msgId, float exhaustion) {
}
