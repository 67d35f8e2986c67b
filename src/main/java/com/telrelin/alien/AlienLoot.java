package com.telrelin.alien;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.ChaosItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Death drops for Alien Troopers, plus the Galactic Cannon.
 *
 * <p>Each trooper killed by a player rolls for a blaster, grenades, emeralds,
 * diamonds, ender pearls and experience. After {@link #KILLS_FOR_CANNON} kills
 * by one player, the Mothership fires the Galactic Cannon at that player and
 * the count starts over.
 */
public final class AlienLoot {
    private AlienLoot() {}

    /** Trooper kills before the Galactic Cannon is unleashed. */
    public static final int KILLS_FOR_CANNON = 20;
    private static final Map<UUID, Integer> KILLS = new HashMap<>();

    /** Called when a living entity dies; only alien drivers are handled. */
    public static void onDeath(LivingEntity e, DamageSource source) {
        if (!AlienManager.isAlien(e.getUUID())
                || !(e.level() instanceof ServerLevel level)) return;
        // The driver leaves the live set on any death, even one without a player killer, so the
        // trooper's next AI tick cleans up its body.
        AlienManager.DRIVERS.remove(e.getUUID());
        if (!(source.getEntity() instanceof ServerPlayer p)) return;

        // Loot is raised half a block so the items spawn above the corpse's feet rather than at
        // ground level.
        drop(level, e.getX(), e.getY() + 0.5, e.getZ(), false);

        // The count is per killer; with 20, the actionbar turns gold at 10 kills and red at 15.
        int n = KILLS.merge(p.getUUID(), 1, Integer::sum);
        if (n >= KILLS_FOR_CANNON) {
            // The count is reset before firing, so the next kill starts a fresh round at 1.
            KILLS.put(p.getUUID(), 0);
            Cmd.run(level, "tellraw @a [{\"text\":\"[MOTHERSHIP] \",\"color\":\"dark_green\","
                    + "\"bold\":true},{\"text\":\"%s has killed too many of us. "
                    + "Charging the GALACTIC CANNON.\",\"color\":\"green\",\"bold\":false}]",
                    p.getName().getString());
            GalacticCannon.fireAt(level, p);
        } else {
            String color = n >= KILLS_FOR_CANNON * 3 / 4 ? "red"
                    : n >= KILLS_FOR_CANNON / 2 ? "gold" : "green";
            Cmd.run(level, "title %s actionbar {\"text\":\"Aliens defeated: %d / %d\","
                    + "\"color\":\"%s\",\"bold\":true}", p.getUUID(), n, KILLS_FOR_CANNON, color);
            // Escalating dread as the total climbs.
            if (n == KILLS_FOR_CANNON * 3 / 4) {
                Cmd.run(level, "title %s times 5 50 15", p.getUUID());
                Cmd.run(level, "title %s subtitle {\"text\":\"5 more and they fire "
                        + "the Galactic Cannon...\",\"color\":\"gray\"}", p.getUUID());
                Cmd.run(level, "title %s title {\"text\":\"THE MOTHERSHIP IS WATCHING\","
                        + "\"color\":\"dark_green\",\"bold\":true}", p.getUUID());
            }
        }
    }

    /** Rolls the drops at a position. {@code bonus} guarantees every drop and raises the amounts. */
    public static void drop(ServerLevel level, double x, double y, double z, boolean bonus) {
        RandomSource r = level.getRandom();
        // Blaster: 1 in 4, always on bonus.
        if (bonus || r.nextInt(4) == 0) give(level, x, y, z, ChaosItems.weapon("energy_blaster"));
        // Grenades: 1 in 3, always on bonus.
        if (bonus || r.nextInt(3) == 0) {
            ItemStack g = ChaosItems.weapon("plasma_grenade");
            // Grenade count is 1 or 2 normally.
            g.setCount(bonus ? 4 : 1 + r.nextInt(2));
            give(level, x, y, z, g);
        }
        // Emeralds are 1 to 3 normally and 1 to 6 on bonus. The roll is drawn first, so bonus
        // still uses up random numbers.
        if (r.nextInt(2) == 0 || bonus) give(level, x, y, z, new ItemStack(Items.EMERALD, 1 + r.nextInt(bonus ? 6 : 3)));
        if (r.nextInt(12) == 0 || bonus) give(level, x, y, z, new ItemStack(Items.DIAMOND, bonus ? 3 : 1));
        // Pearls are 1 or 2 in both modes; bonus only makes them certain.
        if (r.nextInt(6) == 0 || bonus) give(level, x, y, z, new ItemStack(Items.ENDER_PEARL, 1 + r.nextInt(2)));
        Cmd.run(level, "summon minecraft:experience_orb %.2f %.2f %.2f {Value:%d}",
                x, y, z, bonus ? 60 : 12);
    }

    private static void give(ServerLevel level, double x, double y, double z, ItemStack st) {
        level.addFreshEntity(new ItemEntity(level, x, y, z, st));
    }

    /**
     * Forgets every player's progress toward the cannon.
     */
    public static void resetSession() { KILLS.clear(); }
}
