// Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

/** The extra data of a block such as a chest: kept as a tag and moved with the block. */
public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private CompoundTag data = new CompoundTag();
    private boolean changed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag out = data.copy();
        // The id is the block's key; Minecraft writes the block entity type's key.
        out.putString("id", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        out.putInt("x", pos.getX());
        out.putInt("y", pos.getY());
        out.putInt("z", pos.getZ());
        return out;
    }

    public void loadWithComponents(ValueInput input) {
        data = ((TagValueInput) input).tag().copy();
        changed = false;
    }

    public void setChanged() {
        // Just a flag; Minecraft also marks the chunk unsaved.
        changed = true;
    }

    public CompoundTag data() {
        return data;
    }
}
