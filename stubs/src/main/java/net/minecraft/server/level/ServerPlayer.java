// Stand-in for the host class net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A connected player on the server. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    public final ServerGamePacketListenerImpl connection;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(EntityTypes.PLAYER, level);
        this.server = server;
        this.name = name;
        connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public Component getName() { return Component.literal(name); }

    public DamageSources damageSources() { return level().damageSources(); }

    /** The death shows in chat with the damage type that killed him. */
    @Override
    public void die(DamageSource source) {
        if (!dead) server.chat(name + " died (" + source.typeHolder().key().identifier() + ")");
        super.die(source);
    }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    /** What the player looks at within range: a block hit or a miss at the end of the ray. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        return level().clip(new ClipContext(eye, eye.add(getViewVector(partialTick).scale(range)),
                ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** Moves the player, to another level too; always succeeds here. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative,
                              float yaw, float pitch, boolean setCamera) {
        // Relative flags and setCamera are ignored here. In the game, axes marked relative are
        // offsets from the current position.
        if (level != level()) level.moveIn(this);
        teleportTo(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        return true;
    }
}
