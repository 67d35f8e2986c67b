// Stand-in for the host class net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity with health that can be hurt and die. */
public class LivingEntity extends Entity {
    private float health;
    protected boolean dead;
    private int deathTime;
    private final CombatTracker combatTracker = new CombatTracker();
    public float yBodyRot;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = type.maxHealth();
    }

    public float getHealth() { return health; }

    /** Health is not capped: max health is an attribute, and attribute commands are only logged. */
    public void setHealth(float value) { health = Math.max(0, value); }

    public boolean isDeadOrDying() { return health <= 0; }
    public CombatTracker getCombatTracker() { return combatTracker; }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0; }

    /**
     * Damage as the host applies it: ALLOW_DAMAGE handlers may cancel it, health drops, AFTER_DAMAGE
     * fires, and at no health the entity dies.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || isPermanentlyInvulnerable() || !canBeHurt()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        combatTracker.recordDamage(source, amount);
        // There is no armor, effect or hurt cooldown here. In the game, a second hit within the
        // cooldown only counts for the amount above the first.
        health = Math.max(0, health - amount);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (health <= 0) die(source);
        return true;
    }

    protected boolean canBeHurt() {
        return true;
    }

    /** Fires AFTER_DEATH once; the body stays for the 20-tick death animation. */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    @Override
    public void tick() {
        super.tick();
        if (dead && ++deathTime >= 20) removeAfterDeath();
    }

    protected void removeAfterDeath() {
        remove(RemovalReason.KILLED);
    }

    @Override
    public void kill(ServerLevel level) {
        if (isRemoved() || dead) return;
        die(level.damageSources().genericKill());
    }

    /** Clear sight between the eyes, through air only. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level() || !(level() instanceof ServerLevel sl)) return false;
        return sl.clearPath(getEyePosition(), other.getEyePosition());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        health = in.getFloatOr("Health", health);
    }

}
