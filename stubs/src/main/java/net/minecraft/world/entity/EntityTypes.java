// Stand-in for the host class net.minecraft.world.entity.EntityTypes.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;

/** The entity types the mod names or summons; any other id becomes a plain entity type. */
public final class EntityTypes {
    private EntityTypes() {
    }

    public static final EntityType<ServerPlayer> PLAYER = register("player",
            (t, l) -> { throw new UnsupportedOperationException("players join, they are not summoned"); }, 0.6F, 1.8F, 20, false);
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 1.95F, 20);
    public static final EntityType<Mob> HUSK = mob("husk", 1.95F, 20);
    public static final EntityType<Mob> BREEZE = mob("breeze", 1.77F, 30);
    public static final EntityType<Mob> VILLAGER = mob("villager", 1.95F, 20);
    /**
     * Width is 0.6 here, from the mob helper; Minecraft's iron golem is 1.4 wide.
     */
    public static final EntityType<Mob> IRON_GOLEM = mob("iron_golem", 2.7F, 100);
    /**
     * Width is 0.6 here; Minecraft's wither skeleton is 0.7 wide.
     */
    public static final EntityType<Mob> WITHER_SKELETON = mob("wither_skeleton", 2.4F, 20);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, 0.9F, 2.9F, 500, false);
    public static final EntityType<LivingEntity> MANNEQUIN = register("mannequin", LivingEntity::new, 0.6F, 1.8F, 20, false);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Display.BlockDisplay::new, 0, 0, 0, true);
    public static final EntityType<Marker> MARKER = register("marker", Marker::new, 0, 0, 0, true);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0, false);
    /** A thrown snowball: it breaks where it lands. */
    public static final EntityType<Entity> SNOWBALL = register("snowball", (t, l) -> new Entity(t, l) {
        @Override
        public void tick() {
            super.tick();
            if (onGround()) discard();
        }
    }, 0.25F, 0.25F, 0, false);

    /** The type registered under this id; an unknown id gets a plain entity type. */
    public static EntityType<?> byId(Identifier id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        // Here an unknown id is registered as a new plain 0.5-block type; Minecraft's registry is
        // frozen and has no entry for it.
        return type != null ? type : register(id, Entity::new, 0.5F, 0.5F, 0, false);
    }

    private static EntityType<Mob> mob(String name, float height, float health) {
        return register(name, Mob::new, 0.6F, height, health, false);
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory,
                                                             float width, float height, float health, boolean fixed) {
        return register(Identifier.withDefaultNamespace(name), factory, width, height, health, fixed);
    }

    private static <T extends Entity> EntityType<T> register(Identifier id, BiFunction<EntityType<T>, Level, T> factory,
                                                             float width, float height, float health, boolean fixed) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(factory, width, height, health, fixed));
    }
}
