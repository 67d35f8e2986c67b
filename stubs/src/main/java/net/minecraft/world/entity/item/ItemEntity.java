// Stand-in for the host class net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A dropped stack: it despawns after 6000 ticks unless its lifetime is unlimited. */
public class ItemEntity extends Entity {
    /**
     * Only Age and PickupDelay are written; Minecraft's ItemEntity also saves its health and item
     * stack, which this stub never writes or reads back.
     */
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private short pickupDelay = 10;

    public ItemEntity(net.minecraft.world.entity.EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (age != Short.MIN_VALUE && ++age >= LIFETIME) discard();
    }

    public void setUnlimitedLifetime() { age = Short.MIN_VALUE; }
    public void setNeverPickUp() { pickupDelay = Short.MAX_VALUE; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putShort("Age", (short) age);
        out.putShort("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        age = in.getShortOr("Age", (short) age);
        pickupDelay = in.getShortOr("PickupDelay", pickupDelay);
    }
}
