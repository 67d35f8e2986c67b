// Stand-in for the host class net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Anything in a level: position, motion, rotation, tags and flags. Its tick ages it and moves it
 * by its motion, with gravity, down to the ground of the block map.
 */
public class Entity {
    private static int nextId = 1;

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private final int id = nextId++;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private final Set<String> tags = new LinkedHashSet<>();
    private RemovalReason removalReason;
    private boolean noGravity, invisible, silent, invulnerable, onGround;
    private Component customName;
    private int fireTicks, airSupply = 300;
    private double fallDistance;
    public int tickCount;
    public boolean noPhysics;
    public boolean needsSync;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** One game tick: age, fire, and movement with gravity unless noPhysics or no gravity. */
    public void tick() {
        tickCount++;
        if (fireTicks > 0) fireTicks--;
        // Minecraft's base Entity tick moves nothing, but this stub applies motion and drag to
        // every entity whose type is not fixed.
        if (noPhysics || type.fixed()) return;
        Vec3 v = deltaMovement;
        if (!noGravity) v = v.add(0, -0.08, 0);
        double fromY = y;
        setPos(x + v.x, y + v.y, z + v.z);
        if (v.y < 0) fallDistance -= v.y;
        // The ground is looked up from the height before the move, so a fast fall lands on top.
        double ground = level instanceof ServerLevel sl ? sl.groundBelow(x, Math.max(y, fromY), z) : Double.NEGATIVE_INFINITY;
        onGround = y <= ground;
        if (onGround) {
            y = ground;
            v = new Vec3(v.x * 0.6, 0, v.z * 0.6);
        }
        deltaMovement = v.scale(0.98);
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    /** Moves this entity into another level's list (the level does the bookkeeping). */
    public void setLevel(Level level) { this.level = level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }

    public float getBbHeight() { return type.height(); }

    public AABB getBoundingBox() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /**
     * Eye height is 0.85 of the type height for every type here, so a player's is 1.53, not
     * Minecraft's 1.62.
     */
    public double getEyeY() { return y + type.height() * 0.85; }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /**
     * partialTick is ignored here; Minecraft interpolates from the previous tick's position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    /** The unit vector this entity looks along (yaw 0 faces +Z, pitch up is negative). */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here; Minecraft interpolates the rotation from the previous tick.
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }

    public boolean onGround() { return onGround; }
    public void resetFallDistance() { fallDistance = 0; }

    public double distanceTo(Entity other) { return position().distanceTo(other.position()); }
    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 p) { return position().distanceToSqr(p); }
    public double distanceToSqr(double px, double py, double pz) { return distanceToSqr(new Vec3(px, py, pz)); }

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isPermanentlyInvulnerable() { return invulnerable; }
    public void setPermanentlyInvulnerable(boolean v) { invulnerable = v; }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    /**
     * Without a custom name, this gives the id path as literal text, where Minecraft gives the
     * type's translated name.
     */
    public Component getName() { return customName != null ? customName : Component.literal(type.toShortString()); }

    public void igniteForSeconds(float seconds) { fireTicks = Math.max(fireTicks, (int) (seconds * 20)); }
    public void clearFire() { fireTicks = 0; }
    public int getMaxAirSupply() { return 300; }
    public void setAirSupply(int air) { airSupply = air; }

    public boolean isSpectator() { return false; }
    public boolean isAlive() { return removalReason == null; }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    /** Takes this entity out of its level. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level instanceof ServerLevel sl) sl.removeEntity(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Kills a living entity through its death; any other entity is just removed. */
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    /** Riding is not modelled: nothing rides anything here. */
    public void stopRiding() {
    }

    public void ejectPassengers() {
    }

    /** Moves within this level. */
    public void teleportTo(double tx, double ty, double tz) {
        setPos(tx, ty, tz);
        resetFallDistance();
    }

    /** Moves to the transition's level, position and rotation; returns the moved entity. */
    public Entity teleport(TeleportTransition t) {
        // Across levels, the same object moves here, while Minecraft makes a copy in the new
        // level, removes this one and returns the copy.
        if (t.newLevel() != level) t.newLevel().moveIn(this);
        setPos(t.position());
        deltaMovement = t.deltaMovement();
        yRot = t.yRot();
        xRot = t.xRot();
        t.postTeleportTransition().onTransition(this);
        return this;
    }

    /** Writes the state a snapshot needs. */
    public void saveWithoutId(ValueOutput out) {
        // Written as a string here; Minecraft stores the UUID as an int array.
        out.putString("UUID", uuid.toString());
        out.putDouble("PosX", x);
        out.putDouble("PosY", y);
        out.putDouble("PosZ", z);
        out.putDouble("MotionX", deltaMovement.x);
        out.putDouble("MotionY", deltaMovement.y);
        out.putDouble("MotionZ", deltaMovement.z);
        out.putFloat("Yaw", yRot);
        out.putFloat("Pitch", xRot);
        // Tags go into one newline-joined string here; Minecraft saves them as a list of strings.
        out.putString("Tags", String.join("\n", tags));
        out.putBoolean("NoGravity", noGravity);
        out.putBoolean("Invulnerable", invulnerable);
        out.putBoolean("Silent", silent);
        out.putBoolean("Invisible", invisible);
        out.putShort("Fire", (short) fireTicks);
        out.putShort("Air", (short) airSupply);
        out.putDouble("fall_distance", fallDistance);
        addAdditionalSaveData(out);
    }

    /** Reads back what saveWithoutId wrote; the tick counter is not part of it. */
    public void load(ValueInput in) {
        setPos(in.getDoubleOr("PosX", x), in.getDoubleOr("PosY", y), in.getDoubleOr("PosZ", z));
        deltaMovement = new Vec3(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        yRot = in.getFloatOr("Yaw", yRot);
        xRot = in.getFloatOr("Pitch", xRot);
        tags.clear();
        for (String tag : in.getStringOr("Tags", "").split("\n")) if (!tag.isEmpty()) tags.add(tag);
        noGravity = in.getBooleanOr("NoGravity", false);
        invulnerable = in.getBooleanOr("Invulnerable", false);
        silent = in.getBooleanOr("Silent", false);
        invisible = in.getBooleanOr("Invisible", false);
        fireTicks = in.getShortOr("Fire", (short) 0);
        airSupply = in.getShortOr("Air", (short) 300);
        fallDistance = in.getDoubleOr("fall_distance", 0);
        readAdditionalSaveData(in);
    }

    protected void addAdditionalSaveData(ValueOutput out) {
    }

    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    public String toString() {
        return type.toShortString() + "[" + id + "] at " + String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }
}
