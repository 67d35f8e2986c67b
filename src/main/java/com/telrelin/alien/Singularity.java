/*
 * Pulls entities into a hidden holding dimension, keeps them inert for LENGTH time units, then
 * kills them, sending players sound and client effect cues along the way. fallIn records each
 * capture as a Fall (an EntityFall for non-players) in static maps, writes a recovery tag onto the
 * entity and teleports it into its own holding cell. Each call to tick pins every held entity and
 * then either restores it home or finishes it. The recovery tag lets recover, which runs on join
 * and entity load, send home anything left in the void after a shutdown. register must run before
 * any of this, to hook the damage, connection, respawn, load and shutdown events.
 */
package com.telrelin.alien;

import com.telrelin.TelreLin;
import com.telrelin.airraid.Cmd;
import com.telrelin.core.FxNet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Singularity {
    /**
     * Duration of a capture in 50 ms units measured by Fall.now, so 150 is about 7.5 seconds of
     * wall-clock time, not game ticks.
     */
    public static final int LENGTH = 150;
    private Singularity() {}
    public static final ResourceKey<DamageType> TYPE = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("chaos_mod", "singularity"));
    public static final ResourceKey<Level> VOID = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("chaos_mod", "singularity_void"));
    /**
     * Prefix of the entity tag that stores where a captured entity came from; recover parses tags
     * with this prefix to send the entity back.
     */
    private static final String RECOVERY = "chaos_singularity_home|";
    /**
     * Prefix of the tag that stores a killed player's original invisibility as "true" or "false",
     * applied again once the player is alive.
     */
    private static final String DEAD_VISIBILITY = "chaos_singularity_dead_visibility|";
    /**
     * NBT keys for age, fuse and lifetime counters; their integer values are saved into the
     * recovery tag and put back by recover.
     */
    private static final String[] CLOCKS = {"Age", "life", "Life", "Time", "fuse", "Fuse", "Duration", "Lifetime", "LifeTime", "PickupDelay"};
    private static boolean registered;
    /**
     * Depth counter of teleports in progress through move; while it is above zero, ENTITY_LOAD
     * ignores arriving entities so a freshly moved copy that carries a recovery tag is not sent
     * straight back.
     */
    private static int moving;
    /**
     * Counts captures to give each one a distinct holding cell; masked to 14 bits, so cells repeat
     * after 16384 captures.
     */
    private static int nextCell;
    private static class Fall {
        final ServerLevel level;
        final Vec3 home;
        final Vec3 motion;
        final Vec3 hold;
        final float yaw;
        final float pitch;
        final int flags;
        final String recovery;
        Entity entity;
        ServerLevel ticketLevel;
        ChunkPos ticket;
        long start = System.nanoTime();
        int last;
        boolean hit;
        Fall(ServerLevel level, Entity entity) {
            this.level = level;
            this.entity = entity;
            home = entity.position();
            motion = entity.getDeltaMovement();
            yaw = entity.getYRot();
            pitch = entity.getXRot();
            // Packs the entity's state bits so restore and recover can undo what protect changes.
            flags = flags(entity);
            // Each capture gets its own holding cell in the void dimension, 2048 blocks apart
            int cell = nextCell++ & 0x3FFF;
            hold = new Vec3(100000 + cell % 128 * 2048, 96, 100000 + cell / 128 * 2048);
            // Recovery tag: dimension|x|y|z|yaw|pitch|flags[|clock=value...]
            StringBuilder data = new StringBuilder(RECOVERY + level.dimension().identifier() + "|" + home.x + "|" + home.y + "|" + home.z + "|" + yaw + "|" + pitch + "|" + flags);
            if (!(entity instanceof ServerPlayer)) {
                // Players skip this because their clocks are not frozen; only the integer counters
                // present in the entity's NBT are appended.
                CompoundTag saved = snapshot(entity);
                for (String key : CLOCKS) saved.getInt(key).ifPresent(value -> data.append('|').append(key).append('=').append(value));
            }
            recovery = data.toString();
        }
        /**
         * Elapsed wall-clock time in 50 ms steps since start, for example 7.5 seconds gives
         * 7500000000 / 50000000 = 150; enter resets start once the entity arrives.
         */
        int now() { return (int) ((System.nanoTime() - start) / 50_000_000L); }
    }
    private static final class EntityFall extends Fall {
        /**
         * snapshot is the full NBT before any change and ticks the original tick count, both put
         * back by restore; prepared stops prepare from freezing clocks twice.
         */
        final CompoundTag snapshot; final int ticks; boolean prepared;
        EntityFall(ServerLevel level, Entity entity) { super(level, entity); snapshot = snapshot(entity); ticks = entity.tickCount; }
    }
    /**
     * Captured players by UUID; tick casts each entity here to ServerPlayer, so only players may
     * go in.
     */
    private static final Map<UUID, Fall> FALLING = new HashMap<>();
    private static final Map<UUID, EntityFall> ENTITIES = new HashMap<>();
    /**
     * Dead players after a finished capture, kept invisible each tick until they respawn, are
     * removed or disconnect.
     */
    private static final Map<UUID, ServerPlayer> CORPSES = new HashMap<>();
    /**
     * until is a game time in the given level; the pull counts only while the entity stays in that
     * level.
     */
    private record Pull(ServerLevel level, long until) {}
    private static final Map<UUID, Pull> PULLS = new HashMap<>();
    public static void register() {
        // Guards against registering each listener twice.
        if (registered) return;
        registered = true;
        // Cancels every kind of damage to an entity while it is held, so only finish, which runs
        // after the entity leaves the maps, can kill it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((LivingEntity entity, DamageSource source, float amount) -> !captured(entity.getUUID()));
        ServerPlayConnectionEvents.DISCONNECT.register((ServerGamePacketListenerImpl handler, net.minecraft.server.MinecraftServer server) -> abortPlayer(handler.player));
        ServerPlayConnectionEvents.JOIN.register((ServerGamePacketListenerImpl handler, PacketSender sender, net.minecraft.server.MinecraftServer server) -> recover(handler.player));
        // Carries the stored invisibility tag from the dead player object to the respawned one
        // before applying it.
        ServerPlayerEvents.AFTER_RESPAWN.register((ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive) -> { CORPSES.remove(oldPlayer.getUUID()); for (String tag : new ArrayList<>(oldPlayer.entityTags())) { if (tag.startsWith(DEAD_VISIBILITY)) newPlayer.addTag(tag); } recoverVisibility(newPlayer); });
        ServerEntityEvents.ENTITY_LOAD.register((Entity entity, ServerLevel level) -> { if (moving == 0 && !(entity instanceof ServerPlayer) && !captured(entity.getUUID())) recover(entity); });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> resetSession());
    }
    public static boolean captured(UUID uuid) { return FALLING.containsKey(uuid) || ENTITIES.containsKey(uuid); }
    /**
     * Marks the entity as pulled for 5 game ticks from now.
     */
    public static void markPulled(Entity entity) { if (entity.level() instanceof ServerLevel level) PULLS.put(entity.getUUID(), new Pull(level, level.getGameTime() + 5)); }
    public static boolean beingPulled(Entity entity) { Pull pull = PULLS.get(entity.getUUID()); return pull != null && pull.level == entity.level() && pull.level.getGameTime() <= pull.until; }
    public static boolean canAffect(Entity entity) {
        // The last clause excludes only entities that both carry the chaos_part tag and have the
        // entity type path mannequin.
        return entity.isAlive() && !entity.isRemoved() && !(entity instanceof Display) && !(entity instanceof Marker) && !entity.isSpectator() && !entity.level().dimension().equals(VOID) && (!entity.entityTags().contains("chaos_part") || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath().equals("mannequin"));
    }
    public static boolean falling(Entity entity) { return captured(entity.getUUID()); }
    public static boolean falling(ServerPlayer player) { return FALLING.containsKey(player.getUUID()); }
    public static void fallIn(ServerLevel level, Entity entity, Vec3 center) {
        if (entity instanceof ServerPlayer player) { fallIn(level, player, center); return; }
        if (!canAffect(entity) || captured(entity.getUUID()) || entity.level() != level) return;
        ServerLevel hidden = level.getServer().getLevel(VOID); if (hidden == null) return;
        // The entity is put in the map before enter so that captured() is already true during the
        // teleport; on failure it is taken out and moved back home.
        EntityFall fall = new EntityFall(level, entity); ENTITIES.put(entity.getUUID(), fall); if (!enter(fall, hidden)) { ENTITIES.remove(entity.getUUID()); restore(fall); }
    }
    public static void fallIn(ServerLevel level, ServerPlayer player, Vec3 center) {
        // Players are tracked in FALLING rather than ENTITIES, which gives them the sound timeline
        // in tick.
        if (!canAffect(player) || captured(player.getUUID()) || player.level() != level) return;
        ServerLevel hidden = level.getServer().getLevel(VOID); if (hidden == null) return;
        Fall fall = new Fall(level, player); FALLING.put(player.getUUID(), fall);
        if (!enter(fall, hidden)) { FALLING.remove(player.getUUID()); restore(fall); return; }
        FxNet.sendTo(player, "wormhole", center.x, center.y, center.z, String.valueOf(LENGTH));
        sound(player, "chaos_mod:black_hole", 1f, 0.5f);
        sound(player, "minecraft:entity.warden.heartbeat", 1f, 0.6f);
    }
    private static boolean enter(Fall fall, ServerLevel hidden) {
        Entity entity = fall.entity;
        // A radius-0 portal ticket keeps the holding chunk loaded, and its entities are awaited so
        // the arriving entity has a loaded chunk to land in.
        fall.ticketLevel = hidden; fall.ticket = ChunkPos.containing(BlockPos.containing(fall.hold)); retain(fall); hidden.getChunk(fall.ticket.x(), fall.ticket.z()); hidden.waitForEntities(fall.ticket, 0);
        // The recovery tag goes on before the move so the teleported copy carries it; prepare and
        // protect also run first, making the entity inert and its clocks frozen on arrival.
        entity.stopRiding(); entity.ejectPassengers(); entity.addTag(fall.recovery); prepare(fall); protect(entity);
        UUID sourceId = entity.getUUID(); Entity moved = move(entity, hidden, fall.hold, fall.yaw, fall.pitch);
        // Logs a warning when the move failed or when the capture was lost while the entity was
        // moving.
        if (moved == null || moved.level() != hidden || moved.isRemoved() || !captured(sourceId)) TelreLin.LOGGER.warn("Singularity transfer diagnostic source={} currentSource={} type={} sourceRemoval={} sourceAlive={} captured={} moved={} destinationLoaded={}", sourceId, entity.getUUID(), entity.getType(), entity.getRemovalReason(), entity.isAlive(), captured(sourceId), moved == null ? "NULL" : moved.getUUID() + "/" + moved.level().dimension() + "/" + moved.position() + "/removal=" + moved.getRemovalReason() + "/alive=" + moved.isAlive(), hidden.areEntitiesLoaded(fall.ticket.pack()));
        if (moved == null || moved.level() != hidden || moved.isRemoved()) return false;
        // Non-player teleports return a new entity, so the Fall is pointed at the moved one; start
        // is reset so the timeline counts from arrival.
        fall.entity = moved; hold(fall); fall.start = System.nanoTime(); return true;
    }
    private static Entity move(Entity entity, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        moving++; try {
            // Players keep their object and yield null only if teleportTo reports failure; other
            // entities yield whatever teleport returns, null if it did not happen.
            return entity instanceof ServerPlayer player ? player.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), yaw, pitch, false) ? player : null : entity.teleport(new TeleportTransition(level, pos, Vec3.ZERO, yaw, pitch, TeleportTransition.DO_NOTHING));
        } finally { moving--; }
    }
    private static void retain(Fall fall) { if (fall.ticketLevel != null) fall.ticketLevel.getChunkSource().addTicketWithRadius(TicketType.PORTAL, fall.ticket, 0); }
    /**
     * Nulling ticketLevel turns later release and retain calls into no-ops, so a second release
     * does no harm.
     */
    private static void release(Fall fall) { if (fall.ticketLevel != null) { fall.ticketLevel.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, fall.ticket, 0); fall.ticketLevel = null; } }
    private static CompoundTag snapshot(Entity entity) { TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess()); entity.saveWithoutId(output); return output.buildResult(); }
    /**
     * Bits: 1 no gravity, 2 invulnerable, 4 no physics, 8 invisible, 16 silent, 32 no AI, 64
     * persistence required; an invisible, silent mob with no AI packs to 8 | 16 | 32 = 56.
     */
    private static int flags(Entity entity) { return (entity.isNoGravity() ? 1 : 0) | (entity.isPermanentlyInvulnerable() ? 2 : 0) | (entity.noPhysics ? 4 : 0) | (entity.isInvisible() ? 8 : 0) | (entity.isSilent() ? 16 : 0) | (entity instanceof Mob mob && mob.isNoAi() ? 32 : 0) | (entity instanceof Mob persistent && persistent.isPersistenceRequired() ? 64 : 0); }
    /**
     * Bit 64 is not set here; recover writes it into NBT and restore gets it back from the
     * snapshot.
     */
    private static void properties(Entity entity, int flags) { entity.setNoGravity((flags & 1) != 0); entity.setPermanentlyInvulnerable((flags & 2) != 0); entity.noPhysics = (flags & 4) != 0; entity.setInvisible((flags & 8) != 0); entity.setSilent((flags & 16) != 0); if (entity instanceof Mob mob) mob.setNoAi((flags & 32) != 0); }
    private static void protect(Entity entity) { entity.setNoGravity(true); entity.setPermanentlyInvulnerable(true); entity.noPhysics = true; entity.setInvisible(true); entity.setSilent(true); entity.clearFire(); entity.setAirSupply(entity.getMaxAirSupply()); if (entity instanceof Mob mob) { mob.setNoAi(true); mob.setPersistenceRequired(); } if (entity instanceof ItemEntity item) { item.setUnlimitedLifetime(); item.setNeverPickUp(); } }
    private static void prepare(Fall fall) {
        Entity entity = fall.entity;
        // Only non-player captures have a snapshot to freeze, and only once.
        if (!(fall instanceof EntityFall captured) || captured.prepared) return;
        // Push age and fuse timers far away so the entity does not despawn or explode while held
        CompoundTag frozen = captured.snapshot.copy();
        for (String key : new String[]{"Age", "life", "Life", "Time"}) freezeClock(frozen, key, -20000);
        for (String key : new String[]{"fuse", "Fuse", "Duration", "Lifetime", "LifeTime"}) freezeClock(frozen, key, 32_000);
        // Loading the snapshot also restores its tags, and the snapshot was taken before enter
        // added the recovery tag, so the tag is added again below.
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), frozen));
        entity.tickCount = captured.ticks;
        entity.addTag(fall.recovery);
        captured.prepared = true;
    }
    /**
     * Only keys already present change, and each keeps its tag type; a byte fuse is clamped, so
     * 32000 becomes 127 and -20000 becomes -128.
     */
    private static void freezeClock(CompoundTag data, String key, int value) { Tag old = data.get(key); if (old == null) return; if (old instanceof ShortTag) data.putShort(key, (short) value); else if (old instanceof LongTag) data.putLong(key, value); else if (old instanceof ByteTag) data.putByte(key, (byte) Math.clamp(value, Byte.MIN_VALUE, Byte.MAX_VALUE)); else data.putInt(key, value); }
    /**
     * Runs every tick: renews the ticket, reapplies protection and pins the entity at its cell
     * with no motion or fall distance.
     */
    private static void hold(Fall fall) { retain(fall); Entity entity = fall.entity; protect(entity); entity.teleportTo(fall.hold.x, fall.hold.y, fall.hold.z); entity.setDeltaMovement(Vec3.ZERO); entity.resetFallDistance(); entity.needsSync = true; }
    private static void restore(Fall fall) {
        // Dead or removed entities are only released; the tag is removed before the move so the
        // copy at home does not carry it.
        release(fall); Entity entity = fall.entity; if (!entity.isAlive() || entity.isRemoved()) return; if (discardOrphanedTransient(entity)) return; entity.removeTag(fall.recovery);
        Entity restored = move(entity, fall.level, fall.home, fall.yaw, fall.pitch);
        // If the move fails, the entity keeps its original flags and its tag, so a later recover
        // can try again.
        if (restored == null) { properties(entity, fall.flags); entity.addTag(fall.recovery); return; }
        // Reloading the untouched snapshot brings back the original clocks and tags, the latter
        // without the recovery tag.
        if (fall instanceof EntityFall captured) { restored.load(TagValueInput.create(ProblemReporter.DISCARDING, restored.registryAccess(), captured.snapshot.copy())); restored.tickCount = captured.ticks; }
        // The second teleport sets the exact saved position, and the saved motion is restored.
        properties(restored, fall.flags); restored.teleportTo(fall.home.x, fall.home.y, fall.home.z); restored.setDeltaMovement(fall.motion); restored.resetFallDistance(); fall.entity = restored;
        if (restored instanceof ServerPlayer player && !player.hasDisconnected()) FxNet.sendTo(player, "wormhole_cancel", 0, 0, 0, "");
    }
    private static void recoverVisibility(ServerPlayer player) {
        if (!player.isAlive()) return;
        // The tag's suffix is parsed as a boolean, so any text other than true reads as false.
        for (String tag : new ArrayList<>(player.entityTags())) if (tag.startsWith(DEAD_VISIBILITY)) { player.setInvisible(Boolean.parseBoolean(tag.substring(DEAD_VISIBILITY.length()))); player.removeTag(tag); }
    }
    private static void recover(Entity entity) {
        if (captured(entity.getUUID()) || !(entity.level() instanceof ServerLevel current)) return;
        if (entity instanceof ServerPlayer player) recoverVisibility(player);
        for (String tag : new ArrayList<>(entity.entityTags())) {
            if (!tag.startsWith(RECOVERY)) continue;
            // Held chaos_part entities found in the void are discarded instead of being sent home.
            if (discardOrphanedTransient(entity)) return;
            try {
                // For example "minecraft:overworld|10.5|64.0|-3.5|90.0|0.0|56|Age=1200" gives
                // dimension, position, yaw, pitch and flags in parts 0 to 6, then clock values.
                String[] parts = tag.substring(RECOVERY.length()).split("\\|");
                // A tag whose dimension does not exist is skipped and the next tag is tried.
                ServerLevel home = current.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(parts[0]))); if (home == null) continue;
                Vec3 pos = new Vec3(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
                float yaw = Float.parseFloat(parts[4]), pitch = Float.parseFloat(parts[5]); int flags = Integer.parseInt(parts[6]);
                // On a failed move the tag is put back and the next recovery tag, if any, is
                // tried.
                entity.removeTag(tag); Entity restored = move(entity, home, pos, yaw, pitch); if (restored == null) { entity.addTag(tag); continue; }
                properties(restored, flags);
                // Persistence comes from bit 64 and the saved clocks from parts 7 onward; keys
                // outside CLOCKS are ignored.
                if (!(restored instanceof ServerPlayer)) { CompoundTag data = snapshot(restored); if (restored instanceof Mob) data.putBoolean("PersistenceRequired", (flags & 64) != 0); for (int index = 7; index < parts.length; index++) { String[] clock = parts[index].split("=", 2); if (clock.length == 2 && Arrays.asList(CLOCKS).contains(clock[0])) freezeClock(data, clock[0], Integer.parseInt(clock[1])); } restored.load(TagValueInput.create(ProblemReporter.DISCARDING, restored.registryAccess(), data)); }
                if (restored instanceof ServerPlayer restoredPlayer) FxNet.sendTo(restoredPlayer, "wormhole_cancel", 0, 0, 0, "");
                return;
            } catch (RuntimeException ignored) {}
        }
    }
    private static boolean discardOrphanedTransient(Entity entity) { if (!(entity instanceof ServerPlayer) && entity.level().dimension().equals(VOID) && entity.entityTags().contains("chaos_part")) { entity.discard(); return true; } return false; }
    /**
     * True exactly once as the timeline crosses mark, even if samples skip it: previous 27 and now
     * 29 cross 28, and the next sample starts from 29.
     */
    private static boolean passed(int previous, int now, int mark) { return previous < mark && now >= mark; }
    private static void sound(ServerPlayer player, String id, float vol, float pitch) { Cmd.run(player.level(), "playsound %s master %s %.1f %.1f %.1f %.1f %.2f", id, player.getUUID(), player.getX(), player.getY(), player.getZ(), vol, pitch); }
    public static void tick(net.minecraft.server.MinecraftServer server) {
        // Corpses that respawned, were removed or disconnected are dropped; the rest are made
        // invisible again every tick.
        CORPSES.values().removeIf(corpse -> corpse.isRemoved() || corpse.isAlive() || corpse.hasDisconnected());
        for (ServerPlayer player : CORPSES.values()) player.setInvisible(true);
        PULLS.values().removeIf(pull -> pull.level.getGameTime() > pull.until);
        Iterator<EntityFall> entities = ENTITIES.values().iterator();
        // Entities are restored, not killed, if anything moves them out of the void dimension
        // (one moved to another level is a new copy there, recovered from its tag); they are
        // destroyed only once the held time reaches LENGTH + 3 ticks.
        while (entities.hasNext()) { EntityFall fall = entities.next(); Entity entity = fall.entity; if (entity.isRemoved() || !entity.isAlive()) { entities.remove(); release(fall); if (entity.getRemovalReason() == Entity.RemovalReason.CHANGED_DIMENSION) for (ServerLevel other : server.getAllLevels()) { Entity copy = other.getEntity(entity.getUUID()); if (copy != null) recover(copy); } continue; } if (!entity.level().dimension().equals(VOID)) { entities.remove(); restore(fall); continue; } hold(fall); if (fall.now() >= LENGTH + 3) { entities.remove(); finish(entity); release(fall); } }
        Iterator<Map.Entry<UUID, Fall>> players = FALLING.entrySet().iterator();
        while (players.hasNext()) {
            // A player who died while held is dropped without moving and gets the original flags
            // back.
            Fall fall = players.next().getValue(); ServerPlayer player = (ServerPlayer) fall.entity; if (player.isRemoved() || !player.isAlive()) { players.remove(); release(fall); properties(player, fall.flags); continue; }
            if (player.hasDisconnected() || !player.level().dimension().equals(VOID)) { players.remove(); restore(fall); continue; }
            // last holds the previous sample so each sound mark fires only once.
            int previous = fall.last; int now = fall.now(); fall.last = now; hold(fall);
            if (passed(previous, now, 28)) sound(player, "minecraft:block.portal.travel", 0.6f, 0.6f);
            if (passed(previous, now, 70) || passed(previous, now, 105)) sound(player, "minecraft:entity.warden.heartbeat", 1f, 0.5f);
            if (passed(previous, now, 110)) { sound(player, "minecraft:block.beacon.power_select", 1f, 0.5f); sound(player, "minecraft:entity.warden.sonic_charge", 1f, 0.6f); }
            // The hit effect fires at LENGTH; the else keeps the kill below to a later tick than
            // the hit.
            if (!fall.hit && now >= LENGTH) { fall.hit = true; FxNet.sendTo(player, "singularity_hit", player.getX(), player.getY(), player.getZ(), "0"); sound(player, "minecraft:entity.warden.sonic_boom", 1f, 0.5f); }
            else if (fall.hit && now >= LENGTH + 3) { players.remove(); properties(player, fall.flags); player.addTag(DEAD_VISIBILITY + ((fall.flags & 8) != 0)); player.setInvisible(true); player.removeTag(fall.recovery); finish(player); release(fall); player.setInvisible(true); CORPSES.put(player.getUUID(), player); }
        }
    }
    private static void finish(Entity entity) {
        // Does nothing unless the entity is still in the void dimension.
        ServerLevel hidden = (ServerLevel) entity.level(); Vec3 pos = entity.position(); if (!hidden.dimension().equals(VOID)) return;
        entity.setPermanentlyInvulnerable(false);
        // If the maximum damage does not kill, the loss of all health is recorded in the combat
        // tracker and death is forced.
        if (entity instanceof LivingEntity living) { DamageSource damage = BlackHoleDamage.source(hidden, TYPE); living.hurtServer(hidden, damage, Float.MAX_VALUE); if (living.isAlive()) { living.getCombatTracker().recordDamage(damage, living.getHealth()); living.setHealth(0.0f); living.die(damage); } }
        if (!(entity instanceof ServerPlayer)) entity.discard();
        // Clear drops and leftovers around the holding cell
        for (Entity drop : hidden.getEntitiesOfClass(Entity.class, new AABB(pos, pos).inflate(32), e -> e != entity && !(e instanceof ServerPlayer) && !captured(e.getUUID()))) drop.discard();
    }
    public static void abortPlayer(ServerPlayer player) { Fall fall = FALLING.remove(player.getUUID()); if (fall != null) restore(fall); }
    /**
     * The maps are cleared before restoring so captured() is false for every entity being sent
     * home; cell numbering restarts at zero.
     */
    public static void resetSession() { ArrayList<Fall> players = new ArrayList<>(FALLING.values()); ArrayList<EntityFall> entities = new ArrayList<>(ENTITIES.values()); FALLING.clear(); ENTITIES.clear(); PULLS.clear(); CORPSES.clear(); for (Fall fall : players) restore(fall); for (EntityFall fall : entities) restore(fall); nextCell = 0; }
}
