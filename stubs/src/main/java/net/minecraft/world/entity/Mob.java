// Stand-in for the host class net.minecraft.world.entity.Mob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A mob: a target, the no-AI and persistence flags. Its AI is not rebuilt. */
public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target != null && target.isAlive() ? target : null;
    }

    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean v) { noAi = v; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("NoAI", noAi);
        out.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        noAi = in.getBooleanOr("NoAI", false);
        persistenceRequired = in.getBooleanOr("PersistenceRequired", false);
    }
}
