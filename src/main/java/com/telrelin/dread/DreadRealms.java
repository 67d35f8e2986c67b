/*
 * Moves players into one of two pocket dimensions and kills them there unless they get out in
 * time. takeTerrain cuts a 32 by 32 by 4 slab out of the world and rebuilds it at a freshly
 * allocated slot in the stolen void, and enterHand then drops the player at the matching spot on
 * that island. enterEye instead builds a platform in the watcher void and spawns a tagged block
 * display that chases the player. Both entry paths register a Prison in a static map keyed by
 * player UUID, which tick advances on each server tick and which escape or resetSession clears.
 * Every 20 ticks, living players found in either realm without a prison are scattered back to the
 * overworld.
 */
package com.telrelin.dread;

import com.telrelin.airraid.Cmd;
import com.telrelin.alien.BlackHoleDamage;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public final class DreadRealms {
    private DreadRealms() {}

    public static final ResourceKey<Level> VOID = key("stolen_void");
    public static final ResourceKey<Level> EYE = key("watcher_void");
    public static final ResourceKey<DamageType> CORRUPTION = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("chaos_mod", "corruption"));

    /**
     * One entry per trapped player; tick drops an entry once its player dies, leaves both realms,
     * or is no longer the same ServerPlayer object the player list returns.
     */
    private static final Map<UUID, Prison> PRISONS = new HashMap<>();
    /**
     * Holds the original position, the state and the full block-entity save (null when the block
     * has none), so put can rebuild the block in either level.
     */
    public record TakenBlock(BlockPos pos, BlockState state, CompoundTag data) {}
    public record Island(ServerLevel level, BlockPos source, BlockPos destination, List<TakenBlock> blocks) {}

    /**
     * The tag is built from the player's UUID with dashes stripped, so commands can target this
     * prison's display entity alone. The hunter starts 12 blocks along +Z and 1.5 above the
     * center, and age counts the ticks since the prison was created.
     */
    private static final class Prison {
        final ServerPlayer player; final ServerLevel home; final Vec3 homePos; final Vec3 center; final boolean eye; final String tag;
        Vec3 hunter; int age;
        Prison(ServerPlayer p, ServerLevel home, Vec3 pos, Vec3 center, boolean eye) {
            this.player = p; this.home = home; this.homePos = pos; this.center = center; this.eye = eye; this.tag = "chaos_dread_prison_" + p.getUUID().toString().replace("-", ""); this.hunter = center.add(0, 1.5, 12);
        }
    }

    private static ResourceKey<Level> key(String path) { return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("chaos_mod", path)); }
    public static boolean isRealm(Level level) { return level.dimension().equals(VOID) || level.dimension().equals(EYE); }
    public static boolean trapped(ServerPlayer p) { return PRISONS.containsKey(p.getUUID()); }
    /**
     * Checks a tag against the display tag of every active prison.
     */
    public static boolean ownsPart(String tag) { return PRISONS.values().stream().anyMatch(p -> p.tag.equals(tag)); }

    public static Island takeTerrain(ServerLevel source, BlockPos min) {
        ServerLevel target = source.getServer().getLevel(VOID); if (target == null) throw new IllegalStateException("Stolen Void dimension is missing. Restart Minecraft after updating.");
        // Slots start at 1 and sit 128 blocks apart along X, so 32-wide copies never overlap; for
        // example, slot 3 puts the corner at (384, 76, 0).
        int slot = DreadSettings.get(source).allocateIsland(); BlockPos destination = new BlockPos(slot * 128, 76, 0); List<TakenBlock> blocks = new ArrayList<>();
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) for (int y = 0; y < 4; y++) {
            BlockPos pos = min.offset(x, y, z); BlockState state = source.getBlockState(pos);
            // Air, unbreakable blocks (negative destroy speed) and portal blocks are left in
            // place.
            if (state.isAir() || state.getDestroySpeed(source, pos) < 0 || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_PORTAL_FRAME)) continue;
            BlockEntity be = source.getBlockEntity(pos); blocks.add(new TakenBlock(pos.immutable(), state, be == null ? null : be.saveWithFullMetadata(source.registryAccess())));
        }
        if (blocks.isEmpty()) throw new IllegalStateException("No movable ground in the marked area");
        try {
            // Loads the four chunks under the 32 by 32 target area before placing; with the corner
            // at x 384, these are chunks x 24 and 25 by z 0 and 1.
            for (int x = 0; x < 32; x += 16) for (int z = 0; z < 32; z += 16) target.getChunk((destination.getX() + x) >> 4, (destination.getZ() + z) >> 4);
            for (TakenBlock block : blocks) {
                BlockPos to = destination.offset(block.pos().subtract(min)); put(target, to, block.state(), block.data());
                // A mismatch is thrown into the catch below, which undoes the whole move.
                if (!target.getBlockState(to).equals(block.state())) throw new IllegalStateException("Terrain transfer verification failed");
            }
            // The source is cleared only after every block has been copied and checked, so a
            // failed copy leaves the original terrain standing.
            for (TakenBlock block : blocks) { source.removeBlockEntity(block.pos()); source.setBlock(block.pos(), Blocks.AIR.defaultBlockState(), 290); }
        } catch (RuntimeException error) {
            for (TakenBlock block : blocks) put(source, block.pos(), block.state(), block.data());
            for (TakenBlock block : blocks) { BlockPos to = destination.offset(block.pos().subtract(min)); target.removeBlockEntity(to); target.setBlock(to, Blocks.AIR.defaultBlockState(), 34); }
            throw error;
        }
        // The marker sits one block above the top layer (layers run from y offset 0 to 3), near
        // the far Z edge; enterHand takes its center as the deadly spot.
        BlockPos marker = destination.offset(16, 4, 24); target.setBlock(marker, Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
        return new Island(target, min, destination, List.copyOf(blocks));
    }

    /**
     * Sets the state first so the level creates the block entity, then loads the saved data into
     * it; it throws when data exists but the new state made no block entity.
     */
    private static void put(ServerLevel level, BlockPos pos, BlockState state, CompoundTag data) {
        level.setBlock(pos, state, 290);
        if (data != null) { BlockEntity be = level.getBlockEntity(pos); if (be == null) throw new IllegalStateException("Missing destination block entity");
            be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data)); be.setChanged(); level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS); }
    }

    /**
     * Keeps the player's offset from the source corner. For example, a source at (100, 64, 200)
     * and an old position of (110.3, 65, 215.7) give an offset of (10.3, 1, 15.7), which lands at
     * (394.3, 77, 15.7) on an island at (384, 76, 0).
     */
    public static void enterHand(ServerPlayer p, Island island, ServerLevel home, Vec3 oldPosition) {
        Vec3 offset = oldPosition.subtract(Vec3.atLowerCornerOf(island.source())); Vec3 to = Vec3.atLowerCornerOf(island.destination()).add(offset);
        Vec3 markerCenter = Vec3.atLowerCornerOf(island.destination()).add(16.5, 4.5, 24.5);
        // Landing within 3 blocks of the marker would strike at once, so the player is shifted 3
        // blocks along X, away from the marker.
        if (to.distanceTo(markerCenter) < 3.0D) to = to.add(to.x < markerCenter.x ? -3.0D : 3.0D, 0, 0); if (!travel(p, island.level(), to)) { recover(p, home, oldPosition); announce(p, "THE PORTAL COLLAPSED", "You were returned to safe ground."); return; }
        // The prison is registered only after the teleport succeeded; eye false makes tick use the
        // marker countdown instead of a hunter.
        PRISONS.put(p.getUUID(), new Prison(p, home, oldPosition, markerCenter, false)); announce(p, "THE STOLEN VOID", "10 seconds. Do not touch the black block."); sound(p.level(), p.position(), "minecraft:ambient.cave", 0.8F, 0.5F);
    }

    /**
     * Returns false when the realm is missing or the teleport fails. The island slot and the
     * platform are used before the teleport is tried.
     */
    public static boolean enterEye(ServerPlayer p) {
        ServerLevel home = p.level(); ServerLevel target = home.getServer().getLevel(EYE); if (target == null) return false;
        int slot = DreadSettings.get(home).allocateIsland(); Vec3 center = new Vec3(slot * 128 + 0.5D, 80.0D, 0.5D); Vec3 old = p.position();
        // Builds a 21 by 21 floor at y 79, one below the center, with crying obsidian on the rim
        // where |x| or |z| is 10 and blackstone inside.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) target.setBlock(BlockPos.containing(center.x + x, 79, center.z + z), (Math.abs(x) == 10 || Math.abs(z) == 10 ? Blocks.CRYING_OBSIDIAN : Blocks.BLACKSTONE).defaultBlockState(), Block.UPDATE_CLIENTS);
        if (!travel(p, target, center)) return false; Prison prison = new Prison(p, home, old, center, true); PRISONS.put(p.getUUID(), prison);
        // The display is scaled by 4 and translated by -2 on each axis, so the cube is centered on
        // the hunter point that tick moves.
        Cmd.run(target, "summon minecraft:block_display %.2f %.2f %.2f {Tags:[\"chaos_part\",\"%s\"],brightness:{sky:15,block:5},teleport_duration:2,block_state:{Name:\"minecraft:crying_obsidian\"},transformation:{translation:[-2f,-2f,-2f],scale:[4f,4f,4f]}}", prison.hunter.x, prison.hunter.y, prison.hunter.z, prison.tag);
        announce(p, "IT SAW YOU MOVE", "The corruption is following you."); return true;
    }

    /**
     * Counts as a success only if teleportTo returns true and the player really ends up in the
     * target level.
     */
    private static boolean travel(ServerPlayer p, ServerLevel target, Vec3 to) {
        p.stopRiding(); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); return p.teleportTo(target, to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot(), true) && p.level() == target;
    }

    private static void recover(ServerPlayer p, ServerLevel home, Vec3 oldPosition) {
        // Places the player 40 blocks along +X from the old spot, one block above the height
        // FxNet.groundY reports.
        double x = oldPosition.x + 40.0D, z = oldPosition.z; travel(p, home, new Vec3(x, FxNet.groundY(home, x, z) + 1, z));
    }

    /**
     * With a prison, it removes the display and returns the player 2 blocks above the saved
     * position. Without one, a player still inside a realm is spread near overworld 0, 0.
     */
    public static void escape(ServerPlayer p) {
        Prison prison = PRISONS.remove(p.getUUID());
        if (prison != null) { Cmd.run(p.level(), "kill @e[type=minecraft:block_display,tag=%s]", prison.tag); travel(p, prison.home, prison.homePos.add(0, 2, 0)); }
        else if (isRealm(p.level())) Cmd.run(p.level(), "execute in minecraft:overworld run spreadplayers 0 0 0 16 false %s", p.getUUID());
    }

    public static void tick(MinecraftServer server) {
        for (Iterator<Prison> it = PRISONS.values().iterator(); it.hasNext();) {
            Prison prison = it.next(); ServerPlayer player = server.getPlayerList().getPlayer(prison.player.getUUID());
            // Removes the display only if the stored player's level is still the one the server
            // holds for that dimension.
            if (player != prison.player || !player.isAlive() || !isRealm(player.level())) { if (server.getLevel(prison.player.level().dimension()) == prison.player.level()) Cmd.run(prison.player.level(), "kill @e[type=minecraft:block_display,tag=%s]", prison.tag); it.remove(); continue; }
            ServerLevel level = player.level(); prison.age++;
            // Once per second. Age 20 shows "CORRUPTION IN 9s" and age 200 shows 0s, and the value
            // is clamped so it does not go negative.
            if (prison.age % 20 == 0) Cmd.run(level, "title %s actionbar {\"text\":\"%s\",\"color\":\"red\"}", player.getUUID(), prison.eye ? "IT IS GETTING CLOSER" : "CORRUPTION IN " + Math.max(0, 10 - prison.age / 20) + "s");
            // Eye prisons strike when the hunter comes within 2.7 blocks after the first second,
            // or at 200 ticks. Hand prisons strike at 200 ticks, or when the player comes within
            // 1.8 blocks of the marker center.
            if (prison.eye) {
                Vec3 goal = player.position().add(0, 1, 0); Vec3 delta = goal.subtract(prison.hunter);
                // Speed grows by age/700 until the extra reaches 0.18 at age 126, giving at most
                // 0.31 blocks per tick.
                double speed = 0.13D + Math.min(0.18D, prison.age / 700.0D);
                // The hunter waits 20 ticks, then steps toward a point one block above the player,
                // never farther than the remaining distance. The display is teleported every other
                // tick with a spinning rotation.
                if (prison.age > 20 && delta.length() > 0.01D) prison.hunter = prison.hunter.add(delta.normalize().scale(Math.min(speed, delta.length()))); if (prison.age % 2 == 0) Cmd.run(level, "tp @e[type=minecraft:block_display,tag=%s] %.3f %.3f %.3f %d %d", prison.tag, prison.hunter.x, prison.hunter.y, prison.hunter.z, (prison.age * 2) % 360, prison.age % 360);
                if (prison.age % 12 == 0) FxNet.send(level, "dreadlightning", prison.hunter.x, prison.hunter.y, prison.hunter.z, 64, "small");
                if ((prison.age > 20 && delta.length() < 2.7D) || prison.age >= 200) strike(player);
            } else { if (prison.age % 25 == 0) FxNet.send(level, "dreadlightning", prison.center.x, prison.center.y + 4, prison.center.z, 80, "small"); if (prison.age >= 200 || player.position().distanceTo(prison.center) < 1.8D) strike(player); }
            // strike ignores creative and spectator players, so after 240 ticks they are simply
            // sent home and their prison removed.
            if ((player.isCreative() || player.isSpectator()) && prison.age >= 240) { Cmd.run(level, "kill @e[type=minecraft:block_display,tag=%s]", prison.tag); travel(player, prison.home, prison.homePos.add(0, 2, 0)); it.remove(); }
        }
        if (server.getTickCount() % 20 == 0) for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.isAlive() && isRealm(player.level()) && !trapped(player)) Cmd.run(player.level(), "execute in minecraft:overworld run spreadplayers 0 0 0 16 false %s", player.getUUID());
    }

    /**
     * hurtServer is called with Float.MAX_VALUE using the corruption damage type, so the death is
     * credited to it.
     */
    private static void strike(ServerPlayer p) {
        if (p.isCreative() || p.isSpectator()) return; ServerLevel level = p.level(); FxNet.send(level, "dreadlightning", p.getX(), p.getY(), p.getZ(), 96, "");
        sound(level, p.position(), "minecraft:entity.lightning_bolt.thunder", 0.8F, 0.7F);
        DamageSource damage = BlackHoleDamage.source(level, CORRUPTION); p.hurtServer(level, damage, Float.MAX_VALUE);
        // Force the kill if the damage did not go through.
        if (p.isAlive()) { p.getCombatTracker().recordDamage(damage, Float.MAX_VALUE); p.setHealth(0); p.die(damage); }
    }

    public static void announce(ServerPlayer p, String title, String subtitle) {
        // Sets fade-in, stay and fade-out to 6, 45 and 12 ticks; the subtitle is set before the
        // title command that displays both.
        ServerLevel level = p.level(); Cmd.run(level, "title %s times 6 45 12", p.getUUID());
        Cmd.run(level, "title %s subtitle {\"text\":\"%s\",\"color\":\"gray\"}", p.getUUID(), subtitle);
        Cmd.run(level, "title %s title {\"text\":\"%s\",\"color\":\"red\",\"bold\":true}", p.getUUID(), title);
    }

    public static void sound(ServerLevel level, Vec3 at, String sound, float volume, float pitch) {
        // Positioning at the point makes distance=..128 pick players within 128 blocks of it.
        Cmd.run(level, "execute positioned %.2f %.2f %.2f run playsound %s master @a[distance=..128] %.2f %.2f %.2f %.2f %.2f", at.x, at.y, at.z, sound, at.x, at.y, at.z, volume, pitch);
    }

    /**
     * Only empties the map; displays stay in the world and players are not moved.
     */
    public static void resetSession() { PRISONS.clear(); }
}
