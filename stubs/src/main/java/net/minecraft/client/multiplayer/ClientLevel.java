// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/** The client's view of one dimension: the local player plus the server level it mirrors. */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.dimension());
        this.source = source;
    }

    /** The server level this one mirrors. */
    public ServerLevel source() {
        return source;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return source.getBlockState(pos);
    }

    /** The entity with this network id: the local player, else the mirrored level's entity; null if none. */
    public Entity getEntity(int id) {
        Entity me = Minecraft.getInstance().player;
        if (me != null && me.level() == this && me.getId() == id) return me;
        return source.getEntity(id);
    }

    /** Packed light at a point: full sky light at or above the surface, none below; no block light. */
    public int getLightCoords(double x, double y, double z) {
        // The real client's light spreads from blocks and sky; here only the heightmap column
        // decides.
        int surface = source.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        return (y >= surface ? 15 : 0) << 20;
    }
}
