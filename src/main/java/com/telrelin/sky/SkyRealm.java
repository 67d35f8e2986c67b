/*
 * Lets players build a 3x3 square of Sky Crystal display entities, animates a gate opening on a
 * finished square, and moves players between their own dimension and the Cloud Realm when they
 * step onto a gate marker. The use-block callback places crystals and checks for a square. A
 * finished square is queued in OPENING, and tick builds the gate 60 ticks later. tick also polls
 * players near gate markers and calls goUp or goHome. goUp saves the return spot, teleports the
 * player and queues a PENDING_PLAZA entry, which tick later uses to find or build the plaza and
 * drop the player over it. All state is static and shared across levels, and resetSession clears
 * it.
 */
package com.telrelin.sky;

import com.telrelin.airraid.Cmd;
import com.telrelin.core.ChaosItems;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The Cloud Realm: a small custom sky dimension. Place a 3x3 square of Sky Crystals ->
 *  the gate opens with animation + message -> step into it -> rise to the Cloud Realm.
 *  On the first visit a Cloud Plaza is built (or its home gate is found) so you can never
 *  fall into the void. */
public final class SkyRealm {
    private SkyRealm() {}

    /**
     * The "chaos_mod:cloud_realm" strings in the commands below must name this same dimension,
     * because they target it by text rather than through this key.
     */
    public static final ResourceKey<Level> REALM = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("chaos_mod", "cloud_realm"));

    public static final int PX = 0, PZ = 0;     // plaza centre in the realm
    /**
     * goUp and the plaza step in tick both teleport the player to plazaY + 25, and slow falling
     * softens the landing.
     */
    private static final int DROP = 25;         // arrival height above the plaza

    /**
     * Integer.MIN_VALUE means no plaza height is known yet. findOrBuildPlaza sets it once, and
     * only resetSession clears it.
     */
    private static int plazaY = Integer.MIN_VALUE;
    private static final Map<UUID, Vec3> HOME = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> HOME_LEVEL = new HashMap<>();
    /**
     * Holds the ticks left before the player can trigger a gate again. tick counts it down by one
     * on every tick.
     */
    private static final Map<UUID, Integer> COOLDOWN = new HashMap<>();
    /**
     * Each entry is {realm ServerLevel, player UUID, int[] ticks waited}. The one-element array is
     * a counter that the removeIf lambda can bump in place.
     */
    private static final List<Object[]> PENDING_PLAZA = new ArrayList<>();
    /**
     * Each entry is {ServerLevel, Vec3 gate centre, int[] ticks since opening}. tick removes it
     * after 60 ticks.
     */
    private static final List<Object[]> OPENING = new ArrayList<>();
    /**
     * Counts server ticks so that tick can throttle gate checks to every 4th tick and portal
     * effects to every 80th.
     */
    private static int clock = 0;

    public static boolean inRealm(Level level) { return level.dimension().equals(REALM); }
    public static ServerLevel realm(MinecraftServer server) { return server.getLevel(REALM); }

    public static void register() {
        // Stacks that are not Sky Crystals PASS, so normal item use goes on. The client returns
        // SUCCESS without changing anything, and the server does the work. Only clicks on a
        // block's top face place a crystal.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack stack = player.getItemInHand(hand);
            if (!ChaosItems.isSkyCrystal(stack)) return InteractionResult.PASS;
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (!(level instanceof ServerLevel sl) || hit.getDirection() != Direction.UP)
                return InteractionResult.FAIL;
            BlockPos on = hit.getBlockPos().above();
            // Crystals are entities, so the block stays air after a placement. The crystalAt check
            // is what stops two crystals at one spot.
            if (!level.getBlockState(on).isAir() || crystalAt(sl, on) != null) return InteractionResult.FAIL;
            placeCrystal(sl, on);
            // Players with infinite materials keep their crystal.
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            checkForGate(sl, on);
            return InteractionResult.SUCCESS;
        });
    }

    /**
     * The tag encodes the integer block position, so (3, 64, -2) gives "chaos_crystal_3_64_-2".
     * This lets a crystal be found by exact cell rather than by nearness.
     */
    private static String crystalTag(BlockPos p) {
        return "chaos_crystal_" + p.getX() + "_" + p.getY() + "_" + p.getZ();
    }

    /**
     * Searches the block's box grown by 0.2 for an entity with that cell's tag and returns the
     * first match or null. The glass and the lantern display share the tag, so either one may come
     * back.
     */
    private static Entity crystalAt(ServerLevel level, BlockPos p) {
        List<Entity> es = level.getEntitiesOfClass(Entity.class,
                new AABB(p).inflate(0.2), e -> e.entityTags().contains(crystalTag(p)));
        return es.isEmpty() ? null : es.get(0);
    }

    /**
     * Summons two block displays at the block centre, both with the shared tag and the position
     * tag, then adds particles and two sounds. Coordinates are printed to two decimals.
     */
    private static void placeCrystal(ServerLevel level, BlockPos p) {
        double x = p.getX() + 0.5, y = p.getY(), z = p.getZ() + 0.5;
        String tags = "Tags:[\"chaos_crystal\",\"" + crystalTag(p) + "\"]";
        String glass = "minecraft:light_blue_stained_glass";
        Cmd.run(level, "summon minecraft:block_display %.2f %.2f %.2f {%s,brightness:{sky:15,block:15},block_state:{Name:\"%s\"},transformation:{left_rotation:[0.3647f,0.2798f,0.1159f,0.8806f],right_rotation:[0f,0f,0f,1f],translation:[-0.293f,0.637f,-0.184f],scale:[0.42f,0.42f,0.42f]}}",
                x, y, z, tags, glass);
        Cmd.run(level, "summon minecraft:block_display %.2f %.2f %.2f {%s,brightness:{sky:15,block:15},block_state:{Name:\"minecraft:sea_lantern\"},transformation:{left_rotation:[0.3647f,0.2798f,0.1159f,0.8806f],right_rotation:[0f,0f,0f,1f],translation:[-0.139f,0.696f,-0.088f],scale:[0.2f,0.2f,0.2f]}}",
                x, y, z, tags);
        Cmd.run(level, "particle minecraft:end_rod %.2f %.2f %.2f 0.2 0.3 0.2 0.05 15 force", x, y + 0.8, z);
        Cmd.run(level, "playsound minecraft:block.amethyst_block.place block @a %.2f %.2f %.2f 1 1.2", x, y, z);
        Cmd.run(level, "playsound minecraft:block.amethyst_block.chime block @a %.2f %.2f %.2f 1.5 1.4", x, y, z);
    }

    private static void checkForGate(ServerLevel level, BlockPos placed) {
        // try to find a valid 3x3 centre nearby
        for (int cx = -1; cx <= 1; cx++)
            for (int cz = -1; cz <= 1; cz++) {
                // The new crystal may be any cell of a square, so each of the nine possible
                // centres is tried. For a crystal at (5,y,5), the centre offset (-1,0,1) checks x
                // 3..5 and z 5..7. The inner loops stop at the first empty cell, and the first
                // full square opens.
                BlockPos center = placed.offset(cx, 0, cz);
                boolean full = true;
                for (int dx = -1; dx <= 1 && full; dx++)
                    for (int dz = -1; dz <= 1 && full; dz++)
                        full = crystalAt(level, center.offset(dx, 0, dz)) != null;
                if (full) { openGate(level, center); return; }
            }
        // not complete: count nearby and give feedback
        int n = 0;
        // The count covers a 5x5 area, so it can include crystals outside any one square. Math.min
        // caps the shown number at 9.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                if (crystalAt(level, placed.offset(dx, 0, dz)) != null) n++;
        // The action bar goes only to players within 8 blocks of the placed crystal.
        Cmd.run(level, "execute positioned %d %d %d run title @a[distance=..8] actionbar {\"text\":\"Sky Crystals: %d / 9  (make a 3 x 3 square)\",\"color\":\"aqua\"}",
                placed.getX(), placed.getY(), placed.getZ(), Math.min(9, n));
    }

    /**
     * Tags the nine crystals, queues the animation, plays sounds and sends "gateopen". The gate
     * itself is built by tick once the counter reaches 60.
     */
    private static void openGate(ServerLevel level, BlockPos center) {
        Vec3 c = new Vec3(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
        // tag the crystals that form the gate
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                Entity e = crystalAt(level, center.offset(dx, 0, dz));
                // The tag selector uses the position tag, so both displays of that crystal get
                // chaos_gate_crystal.
                if (e != null) Cmd.run(level, "tag @e[tag=%s] add chaos_gate_crystal", crystalTag(center.offset(dx, 0, dz)));
            }
        OPENING.add(new Object[]{level, c, new int[]{0}});
        Cmd.run(level, "playsound minecraft:block.end_portal.spawn master @a %.1f %.1f %.1f 4 1.2", c.x, c.y, c.z);
        Cmd.run(level, "playsound minecraft:block.beacon.activate master @a %.1f %.1f %.1f 4 0.7", c.x, c.y, c.z);
        FxNet.send(level, "gateopen", c.x, c.y, c.z, 160, "");
    }

    /** The shimmering sky gate. home=true marks the plaza's home gate, false a 'normal' one. */
    public static void buildGate(ServerLevel level, Vec3 c, boolean home) {
        // The marker is the trigger point: tick scans for chaos_gate, and findOrBuildPlaza scans
        // for chaos_gate_home. The block displays that follow are only visual.
        Cmd.run(level, "summon minecraft:marker %.2f %.2f %.2f {Tags:[\"chaos_gate\"%s]}",
                c.x, c.y, c.z, home ? ",\"chaos_gate_home\"" : "");
        // shimmering crystal floor of the gate
        Cmd.run(level, "summon minecraft:block_display %.2f %.2f %.2f {Tags:[\"chaos_gate_part\"],brightness:{sky:15,block:15},block_state:{Name:\"minecraft:light_blue_stained_glass\"},transformation:{left_rotation:[0f,0.3827f,0f,0.9239f],right_rotation:[0f,0f,0f,1f],translation:[-0.95f,0.05f,-0.95f],scale:[1.9f,0.04f,1.9f]}}",
                c.x, c.y, c.z);
        // A second, wider and thinner white glass layer sits under the light blue one.
        Cmd.run(level, "summon minecraft:block_display %.2f %.2f %.2f {Tags:[\"chaos_gate_part\"],brightness:{sky:15,block:15},block_state:{Name:\"minecraft:white_stained_glass\"},transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[-1.2f,0.03f,-1.2f],scale:[2.4f,0.03f,2.4f]}}",
                c.x, c.y, c.z);
    }

    /**
     * Needs one call per server tick. It runs the gate animations first, then the plaza builds,
     * then the gate step-in checks.
     */
    public static void tick(MinecraftServer server) {
        clock++;

        // --- opening animations of sky gates ---
        OPENING.removeIf(o -> {
            ServerLevel l = (ServerLevel) o[0];
            Vec3 c = (Vec3) o[1];
            int[] t = (int[]) o[2];
            // The counter rises by one per call. Every 10 ticks a shake is sent with a growing
            // value, 0.2 at t=10 and 0.45 at t=60. At t=60 the gate is built and the entry is
            // dropped by returning true.
            t[0]++;
            if (t[0] % 10 == 0) FxNet.shake(l, c.x, c.y, c.z, 30, 0.15 + t[0] / 200.0);
            if (t[0] == 60) {
                buildGate(l, c, false);
                FxNet.send(l, "burst", c.x, c.y + 1, c.z, 160, "4,0.85,0.95,1,30");
                Cmd.run(l, "playsound minecraft:block.end_portal.spawn master @a %.1f %.1f %.1f 4 1.6", c.x, c.y, c.z);
                // The title times are set first so that the subtitle and title use them. The
                // subtitle is sent before the title because the vanilla title command shows the
                // subtitle stored at that moment.
                Cmd.run(l, "execute positioned %.1f %.1f %.1f run title @a[distance=..40] times 5 50 15", c.x, c.y, c.z);
                Cmd.run(l, "execute positioned %.1f %.1f %.1f run title @a[distance=..40] subtitle {\"text\":\"Step into the light to rise to the Cloud Realm\",\"color\":\"white\"}", c.x, c.y, c.z);
                Cmd.run(l, "execute positioned %.1f %.1f %.1f run title @a[distance=..40] title {\"text\":\"THE SKY GATE IS OPEN\",\"color\":\"gold\",\"bold\":true}", c.x, c.y, c.z);
                return true;
            }
            return false;
        });

        // --- building the plaza once the realm is loaded ---
        PENDING_PLAZA.removeIf(o -> {
            int[] t = (int[]) o[2];
            ServerLevel realm = (ServerLevel) o[0];
            // Nothing happens before tick 20. After that the entry keeps waiting while all of
            // these hold: under 160 ticks, no known plazaY, ground at the centre within 2 of the
            // floor, and the column at y=100 not loaded. Once any of them fails, the plaza step
            // runs, and at tick 160 it runs regardless.
            if (++t[0] < 20) return false;
            // wait until the chunk is generated (but max 8 s)
            if (t[0] < 160 && plazaY == Integer.MIN_VALUE
                    && FxNet.groundY(realm, PX + 0.5, PZ + 0.5) <= realm.getMinY() + 2
                    && !realm.isLoaded(new BlockPos(PX, 100, PZ))) return false;
            // The plaza is found or built even if the player has left. Only a player still in the
            // realm is moved, to 4 blocks toward negative z from the centre at py + 25.
            ServerPlayer target = server.getPlayerList().getPlayer((UUID) o[1]);
            int py = findOrBuildPlaza(realm);
            if (target != null && target.level() == realm) {
                Cmd.run(realm, "effect give %s minecraft:slow_falling 20 0 true", target.getUUID());
                Cmd.run(realm, "tp %s %d.5 %d %d.5", target.getUUID(), PX, py + DROP, PZ - 4);
            }
            return true;
        });

        // --- sky gate aura and the step-in into the dimension ---
        List<ServerLevel> levels = new ArrayList<>();
        // Levels are copied into a list first, and players are copied before the loop, because
        // teleports change those collections.
        server.getAllLevels().forEach(levels::add);
        for (ServerLevel level : levels) {
            for (ServerPlayer p : new ArrayList<>(level.players())) {
                if (p.isSpectator()) continue;
                // The cooldown counts down every tick, before the 4-tick throttle. cd keeps the
                // value from before the decrement, so a player can trigger a gate only once it was
                // already 0.
                int cd = COOLDOWN.getOrDefault(p.getUUID(), 0);
                if (cd > 0) COOLDOWN.put(p.getUUID(), cd - 1);
                if (clock % 4 != 0) continue;
                for (Entity g : new ArrayList<>(level.getEntitiesOfClass(Entity.class,
                        p.getBoundingBox().inflate(48), e -> e.entityTags().contains("chaos_gate")))) {
                    // This runs only when clock % 4 == 0 has already passed, so every 80 ticks
                    // each nearby gate sends "portal" with "90,1" for a home gate and "90,0" for
                    // others.
                    if (clock % 80 == 0)
                        FxNet.sendTo(p, "portal", g.getX(), g.getY(), g.getZ(),
                                90 + "," + (g.entityTags().contains("chaos_gate_home") ? 1 : 0));
                    double dx = p.getX() - g.getX(), dz = p.getZ() - g.getZ(), dy = p.getY() - g.getY();
                    // The trigger area is within 1.3 blocks horizontally and between 0.5 below and
                    // 2.5 above the marker. For example, dx=1 and dz=0.8 gives 1.64 < 1.69, so it
                    // fires. The cooldown is set before the teleport so the player does not
                    // re-trigger on arrival, and break skips the other gates.
                    if (cd == 0 && dx * dx + dz * dz < 1.3 * 1.3 && dy > -0.5 && dy < 2.5) {
                        COOLDOWN.put(p.getUUID(), 100);
                        if (inRealm(level)) goHome(server, p); else goUp(server, p);
                        break;
                    }
                }
            }
        }
    }

    public static void goUp(MinecraftServer server, ServerPlayer p) {
        ServerLevel realm = realm(server);
        // realm is null when the world has no such dimension registered.
        if (realm == null) {
            Cmd.run(p.level(), "tellraw %s {\"text\":\"The Cloud Realm could not be found (create a new world or restart the game).\",\"color\":\"red\"}", p.getUUID());
            return;
        }
        // The spot and its level are stored before the teleport, so goHome returns the player near
        // where they stepped in (from the realm itself, to the overworld). They are kept only in
        // memory and are cleared by resetSession.
        HOME.put(p.getUUID(), p.position());
        // Leaving from a realm gate stores the overworld, so goHome never returns a player into
        // the realm itself.
        HOME_LEVEL.put(p.getUUID(), inRealm(p.level()) ? Level.OVERWORLD : p.level().dimension());
        FxNet.sendTo(p, "rise", p.getX(), p.getY(), p.getZ(), "");
        Cmd.run(p.level(), "playsound minecraft:entity.player.levelup master %s %.1f %.1f %.1f 1 0.6", p.getUUID(), p.getX(), p.getY(), p.getZ());
        Cmd.run(p.level(), "effect give %s minecraft:slow_falling 25 0 true", p.getUUID());
        Cmd.run(p.level(), "effect give %s minecraft:resistance 6 4 true", p.getUUID());
        // Before the plaza exists, the player arrives 10 below the realm's top. The 25 s slow
        // falling carries them until the plaza step teleports them again.
        int arriveY = plazaY != Integer.MIN_VALUE ? plazaY + DROP : realm.getMaxY() - 10;
        // The command runs in the source level, and execute in moves the player into the realm.
        // The ".5" suffix centres them on the block.
        Cmd.run(p.level(), "execute in chaos_mod:cloud_realm run tp %s %d.5 %d %d.5", p.getUUID(), PX, arriveY, PZ - 4);
        PENDING_PLAZA.add(new Object[]{realm, p.getUUID(), new int[]{0}});
        // These titles are sent in the realm, after the teleport.
        Cmd.run(realm, "title %s times 10 60 20", p.getUUID());
        Cmd.run(realm, "title %s subtitle {\"text\":\"Defeat the Storm Spirits... and face the God of the Overworld\",\"color\":\"white\"}", p.getUUID());
        Cmd.run(realm, "title %s title {\"text\":\"THE CLOUD REALM\",\"color\":\"gold\",\"bold\":true}", p.getUUID());
    }

    /**
     * With a stored spot, the player lands 3 blocks along x and 1 up from where they stepped in,
     * outside the 1.3-block trigger radius. Without one, for example after resetSession,
     * spreadplayers places them within 8 blocks of 0,0 in the overworld.
     */
    private static void goHome(MinecraftServer server, ServerPlayer p) {
        Vec3 h = HOME.get(p.getUUID());
        FxNet.sendTo(p, "rise", p.getX(), p.getY(), p.getZ(), "");
        Cmd.run(p.level(), "effect give %s minecraft:slow_falling 8 0 true", p.getUUID());
        if (h != null)
            Cmd.run(p.level(), "execute in %s run tp %s %.2f %.2f %.2f", HOME_LEVEL.get(p.getUUID()).identifier(), p.getUUID(), h.x + 3, h.y + 1, h.z);
        else
            Cmd.run(p.level(), "execute in minecraft:overworld run spreadplayers 0 0 0 8 false %s", p.getUUID());
    }

    /** Returns the plaza height: if a home gate already stands on the terrain at the centre,
     *  the plaza is based on it. Otherwise a new plaza is built on the terrain, or high up
     *  if there is no terrain. */
    private static int findOrBuildPlaza(ServerLevel realm) {
        // Once set, the height is returned without scanning or building again.
        if (plazaY != Integer.MIN_VALUE) return plazaY;
        // find the top of the terrain around the centre
        int top = FxNet.groundY(realm, PX + 0.5, PZ + 0.5);
        // Samples a 5x5 grid at 5-block spacing from -10 to 10 around the centre and keeps the
        // highest ground.
        for (int dx = -10; dx <= 10; dx += 5)
            for (int dz = -10; dz <= 10; dz += 5)
                top = Math.max(top, FxNet.groundY(realm, PX + dx + 0.5, PZ + dz + 0.5));
        // is there a home gate already? then the plaza sits right on it
        List<Entity> gates = realm.getEntitiesOfClass(Entity.class,
                new AABB(PX - 3, realm.getMinY(), PZ - 3, PX + 4, realm.getMaxY(), PZ + 4),
                e -> e.entityTags().contains("chaos_gate_home"));
        for (Entity g : gates) {
            // buildPlaza puts the home marker at PY + 1, so one below the marker recovers PY. The
            // gate is reused if the ground is at most 6 higher: gy=70 with top=75 is reused, and
            // top=77 builds anew.
            int gy = (int) Math.floor(g.getY()) - 1;
            if (top <= gy + 6) { // the gate's platform reaches the ground under our feet
                plazaY = gy;
                return plazaY;
            }
        }
        int py;
        // Terrain counts when it is over minY + 2. The plaza then goes one above it, capped at
        // maxY - 40.
        if (top > realm.getMinY() + 2)
            py = Math.min(top + 1, realm.getMaxY() - 40); // build on the terrain
        else
            py = 150;                                     // nothing here: build high
        // plazaY is set before building, so any later call returns it instead of building twice.
        plazaY = py;
        buildPlaza(realm, py);
        return plazaY;
    }

    /**
     * Clears a 23x23 area, 14 high, above PY. Cells with distance up to 10.4 get a top block: gold
     * past 9.4, quartz between 3.4 and 4.4, wool otherwise. For example, dx=4, dz=0 gives d=4,
     * which is quartz. Cells under 8.5 also get wool beneath.
     */
    private static void buildPlaza(ServerLevel realm, int PY) {
        String in = "execute in chaos_mod:cloud_realm run ";
        // clear the space above the plaza
        Cmd.run(realm, in + "fill %d %d %d %d %d %d minecraft:air", PX - 11, PY + 1, PZ - 11, PX + 11, PY + 14, PZ + 11);
        // the cloud disc with gold rim and a quartz ring
        for (int dx = -10; dx <= 10; dx++)
            for (int dz = -10; dz <= 10; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > 10.4) continue;
                String block;
                if (d > 9.4) block = "minecraft:gold_block";
                else if (d > 3.4 && d < 4.4) block = "minecraft:smooth_quartz";
                else block = "minecraft:white_wool";
                Cmd.run(realm, in + "setblock %d %d %d %s", PX + dx, PY, PZ + dz, block);
                if (d < 8.5)
                    Cmd.run(realm, in + "setblock %d %d %d minecraft:white_wool", PX + dx, PY - 1, PZ + dz);
            }
        // pillars with lanterns around the disc
        for (int i = 0; i < 8; i++) {
            // Places eight pillars at 45° steps on radius 9, rounded. i=1 gives 6.36 rounded to 6,
            // so the pillar stands at (6,6), d≈8.49, inside the disc.
            double a = Math.PI * 2 * i / 8.0;
            int x = PX + (int) Math.round(Math.cos(a) * 9), z = PZ + (int) Math.round(Math.sin(a) * 9);
            Cmd.run(realm, in + "fill %d %d %d %d %d %d minecraft:quartz_pillar", x, PY + 1, z, x, PY + 4, z);
            Cmd.run(realm, in + "setblock %d %d %d minecraft:sea_lantern", x, PY + 5, z);
        }
        // the home gate at the centre
        buildGate(realm, new Vec3(PX + 0.5, PY + 1, PZ + 0.5), true);
    }

    /**
     * Once the height is forgotten, the next visit scans again and can reuse an existing home gate
     * instead of building a second plaza.
     */
    public static void resetSession() {
        HOME.clear();
        HOME_LEVEL.clear();
        COOLDOWN.clear();
        PENDING_PLAZA.clear();
        OPENING.clear();
        plazaY = Integer.MIN_VALUE;
        clock = 0;
    }
}
