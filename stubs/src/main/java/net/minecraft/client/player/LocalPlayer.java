// Stand-in for the host class net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

/** The client's own player: a copy of the server player, refreshed every client tick. */
public class LocalPlayer extends Player {
    private int serverId;
    private boolean onGround;

    public LocalPlayer(ClientLevel level) {
        super(EntityTypes.PLAYER, level);
    }

    /** Takes the server player's id, position, rotation, motion, ground contact and health. */
    public void copyFrom(ServerPlayer sp) {
        serverId = sp.getId();
        onGround = sp.onGround();
        setPos(sp.getX(), sp.getY(), sp.getZ());
        setYRot(sp.getYRot());
        setXRot(sp.getXRot());
        setDeltaMovement(sp.getDeltaMovement());
        setHealth(sp.getHealth());
    }

    /** The network id is the server player's, as on a real connection. */
    @Override
    public int getId() {
        return serverId;
    }

    @Override
    public boolean onGround() {
        return onGround;
    }
}
