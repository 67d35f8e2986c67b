// Stand-in for the host class net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {
    }

    /** Any handler returning false cancels the damage; later handlers are not asked. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(hs -> (e, s, a) -> {
        for (AllowDamage h : hs) if (!h.allowDamage(e, s, a)) return false;
        return true;
    });
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(hs -> (e, s, b, t, bl) -> hs.forEach(h -> h.afterDamage(e, s, b, t, bl)));
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(hs -> (e, s) -> hs.forEach(h -> h.afterDeath(e, s)));

    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
