// Stand-in for the host class net.minecraft.world.entity.Mob.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A mob: a target, the no-AI and persistence flags. Of its AI only this is kept: a zombie or husk
 * with no target takes the nearest survival player in follow range, and a mob faces its target.
 */
public class Mob extends LivingEntity {
    /** The zombie's base follow range. */
    private static final double FOLLOW_RANGE = 35;
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (noAi || !isAlive() || !(level() instanceof ServerLevel level)) return;
        if (getTarget() == null && (getType() == EntityTypes.ZOMBIE || getType() == EntityTypes.HUSK))
            for (ServerPlayer p : level.players())
                if (p.isAlive() && !p.isCreative() && distanceTo(p) <= FOLLOW_RANGE
                        && (getTarget() == null || distanceTo(p) < distanceTo(target))) target = p;
        if (getTarget() != null)
            setYRot((float) Math.toDegrees(Math.atan2(-(target.getX() - getX()), target.getZ() - getZ())));
    }

    public LivingEntity getTarget() {
        // A dead target reads as null here. The game returns the stored target as it is.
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
