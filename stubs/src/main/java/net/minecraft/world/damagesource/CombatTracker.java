// Stand-in for the host class net.minecraft.world.damagesource.CombatTracker.
package net.minecraft.world.damagesource;

/** The last damage an entity took. */
public class CombatTracker {
    private DamageSource lastSource;

    public void recordDamage(DamageSource source, float amount) {
        // Only the last source is kept and the amount is dropped. The game keeps a list of damage
        // entries.
        lastSource = source;
    }
}
