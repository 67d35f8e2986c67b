// Stand-in for the host class net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: inventory, item cooldowns and the creative flag. */
public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private boolean creative;

    protected Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    public Inventory getInventory() { return inventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    public ItemStack getItemInHand(InteractionHand hand) {
        // The off hand always gives EMPTY here, whereas Minecraft's Player returns the stack in
        // its off-hand slot.
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : ItemStack.EMPTY;
    }

    public boolean isCreative() { return creative; }
    public void setCreative(boolean creative) { this.creative = creative; }
    public boolean hasInfiniteMaterials() { return creative; }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void removeAfterDeath() {
    }

    @Override
    protected boolean canBeHurt() {
        return !creative;
    }
}
