/*
 * Builds the mod's custom items and handles right-clicks on them. Every item is an echo shard told
 * apart only by its chaos_mod item model path. The SUMMONS table drives the summon stacks, the
 * creative tab, the recipe unlocks on join, `giveAll` and the use handler. `register` hooks the
 * tab, the join listener and the use callback. On use, the callback checks the alien weapons
 * first, then the summons, runs the server-side action, sets a cooldown and consumes one item
 * unless the player has infinite materials.
 */
package com.telrelin.core;

import com.telrelin.airraid.AirRaidManager;
import com.telrelin.airraid.Cmd;
import com.telrelin.alien.AlienManager;
import com.telrelin.alien.EnergyWeapons;
import com.telrelin.alien.GalacticCannon;
import com.telrelin.alien.MegaBlackHole;
import com.telrelin.police.PoliceManager;
import com.telrelin.tornado.TornadoManager;
import com.telrelin.warden.WardenBoss;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.phys.Vec3;

public final class ChaosItems {
    /**
     * Static-only holder; never instantiated.
     */
    private ChaosItems() {
    }

    /** The 9 one-shot summon items: name, lore, action-bar message, color, and what it does. */
    private record Summon(String name, String lore, String message, String color,
                          BiConsumer<ServerLevel, ServerPlayer> action) {
    }

    /**
     * LinkedHashMap keeps insertion order, so the creative tab, recipe unlocks and giveAll list
     * summons in the order they are put below. Each key also serves as the item model path, the
     * cooldown group and the recipe path.
     */
    private static final Map<String, Summon> SUMMONS = new LinkedHashMap<>();

    static {
        SUMMONS.put("air_raid_siren", new Summon("Air Raid Siren", "Calls in a B-2 bomber full of nukes where you look",
                "AIR RAID INCOMING - the bombers are on their way!", "red", (level, p) -> {
                    // The bomber is placed at the ground height that FxNet.groundY reports for the
                    // target's x/z, not at the look target's own y, and it carries the user's
                    // UUID.
                    Vec3 t = Summons.lookTarget(p, 300, 90);
                    AirRaidManager.launchBomber(level, t.x, FxNet.groundY(level, t.x, t.z), t.z, p.getUUID());
                }));
        SUMMONS.put("police_radio", new Summon("Police Radio", "Calls the police... on YOU",
                "You called the cops... on yourself. RUN!", "blue",
                (level, p) -> PoliceManager.onGolemAttacked(level, p, p)));
        SUMMONS.put("warrior_totem", new Summon("Cursed Warrior Totem", "Summons a Zombie Warrior",
                "A Zombie Warrior rises!", "dark_green", Summons::zombieWarrior));
        SUMMONS.put("ufo_beacon", new Summon("UFO Beacon", "Calls a UFO full of aliens",
                "You sent a signal into space... something answered.", "green",
                (level, p) -> AlienManager.spawnUfo(level, p)));
        SUMMONS.put("orbital_remote", new Summon("Orbital Strike Remote", "Black hole + giant beam where you look",
                "ORBITAL STRIKE LOCKED IN. Get away from the target!", "red", (level, p) -> {
                    Vec3 t = Summons.lookTarget(p, 200, 40);
                    AlienManager.testStrike(level, t.x, t.z);
                }));
        SUMMONS.put("mega_beam_remote", new Summon("Galactic Cannon Remote", "Calls the alien MEGA BEAM down where you look",
                "The alien mothership turns its Galactic Cannon toward Earth...", "dark_purple", (level, p) -> {
                    Vec3 t = Summons.lookTarget(p, 300, 80);
                    GalacticCannon.fireAtPos(level, t.x, t.z);
                }));
        SUMMONS.put("mega_black_hole", new Summon("Mega Black Hole", "A black hole whose gravity reaches 9000 blocks across",
                "Space itself is collapsing... RUN!", "dark_gray", (level, p) -> {
                    Vec3 t = Summons.lookTarget(p, 300, 110);
                    Vec3 me = p.position();
                    // Y is dropped so only horizontal distance counts. A target 30 blocks east and
                    // 100 blocks down measures 30, which is too close.
                    Vec3 flat = new Vec3(t.x - me.x, 0, t.z - me.z);
                    if (flat.length() < 70) {
                        // Target too close: push the singularity 70 blocks out in front instead.
                        double yaw = Math.toRadians(p.getYRot());
                        // At yaw 0 this gives (0, 0, 1) * 70, which is 70 blocks toward +z. At yaw
                        // 90 it gives (-1, 0, 0) * 70, which is 70 blocks toward -x.
                        flat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).scale(70);
                    }
                    // Only x and z are passed; the height is left to MegaBlackHole.spawn.
                    MegaBlackHole.spawn(level, me.x + flat.x, me.z + flat.z);
                }));
        SUMMONS.put("storm_core", new Summon("Storm Core", "Summons an F5 tornado",
                "The Storm Core shatters... a tornado is forming!", "gray",
                (level, p) -> TornadoManager.spawnNear(level, p)));
        SUMMONS.put("underworld_horn", new Summon("Underworld Horn", "Summons the Warden, Lord of the Underworld",
                "The Underworld answers your call...", "dark_aqua", (level, p) -> WardenBoss.spawnNear(level, p)));
    }

    /**
     * The id must be a SUMMONS key. Its color is upper-cased to a ChatFormatting constant name, so
     * "dark_green" becomes DARK_GREEN, and each table color must therefore be a valid constant
     * name.
     */
    public static ItemStack stack(String id) {
        Summon s = SUMMONS.get(id);
        ItemStack st = new ItemStack(Items.ECHO_SHARD);
        // The model id is what summonId reads back to recognise the stack; the item itself stays
        // an echo shard.
        st.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("chaos_mod", id));
        st.set(DataComponents.ITEM_NAME, Component.literal(s.name())
                .withStyle(ChatFormatting.valueOf(s.color().toUpperCase(Locale.ROOT))));
        st.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(s.lore()).withStyle(x -> x.withColor(ChatFormatting.GRAY).withItalic(false)),
                Component.literal("Right-click to use").withStyle(ChatFormatting.DARK_GRAY))));
        st.set(DataComponents.RARITY, Rarity.EPIC);
        st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        st.set(DataComponents.MAX_STACK_SIZE, 16);
        // Each summon has its own cooldown group, so using one does not block the others.
        st.set(DataComponents.USE_COOLDOWN, new UseCooldown(5f, Optional.of(Identifier.fromNamespaceAndPath("chaos_mod", id))));
        return st;
    }

    /** The alien energy weapons. */
    public static ItemStack weapon(String id) {
        // Any id other than "energy_blaster" builds the grenade's name and stats, but the model
        // path is always the given id. weaponId recognises only those two paths.
        boolean blaster = id.equals("energy_blaster");
        ItemStack st = new ItemStack(Items.ECHO_SHARD);
        st.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("chaos_mod", id));
        st.set(DataComponents.ITEM_NAME, Component.literal(blaster ? "Energy Blaster" : "Plasma Grenade")
                .withStyle(ChatFormatting.GREEN));
        st.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(blaster ? "Alien tech. Shoots energy bolts. Never runs out."
                        : "Throw it. It explodes in green plasma.").withStyle(
                        x -> x.withColor(ChatFormatting.GRAY).withItalic(false)),
                Component.literal("Right-click to " + (blaster ? "shoot" : "throw")).withStyle(ChatFormatting.DARK_GRAY))));
        st.set(DataComponents.RARITY, blaster ? Rarity.EPIC : Rarity.RARE);
        // The blaster does not stack; grenades stack to 16.
        st.set(DataComponents.MAX_STACK_SIZE, blaster ? 1 : 16);
        // 0.35 s and 1 s equal the 7- and 20-tick cooldowns set in the use handler, at 20 ticks
        // per second.
        st.set(DataComponents.USE_COOLDOWN, new UseCooldown(blaster ? 0.35f : 1f, Optional.of(Identifier.fromNamespaceAndPath("chaos_mod", id))));
        return st;
    }

    /** Sky Crystal: place 9 in a 3x3 square to open the sky gate. */
    public static ItemStack skyCrystal() {
        // No stack size or cooldown is set here, so the echo shard's defaults apply.
        ItemStack st = new ItemStack(Items.ECHO_SHARD);
        st.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("chaos_mod", "sky_crystal"));
        st.set(DataComponents.ITEM_NAME, Component.literal("Sky Crystal").withStyle(ChatFormatting.AQUA));
        st.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Place 9 in a 3 x 3 square to open the Sky Gate").withStyle(
                        x -> x.withColor(ChatFormatting.GRAY).withItalic(false)),
                Component.literal("Right-click the ground to place").withStyle(ChatFormatting.DARK_GRAY))));
        st.set(DataComponents.RARITY, Rarity.RARE);
        st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return st;
    }

    public static boolean isSkyCrystal(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        // Recognised by model id only, the same way as the other items.
        return model != null && model.getNamespace().equals("chaos_mod") && model.getPath().equals("sky_crystal");
    }

    private static void registerCreativeTab() {
        // Each fill builds fresh stacks: all summons in map order, then the blaster, the grenade
        // and the sky crystal.
        CreativeModeTab tab = FabricCreativeModeTab.builder()
                .title(Component.literal("Minecraft Was Too Easy"))
                .icon(() -> ChaosItems.stack("ufo_beacon"))
                .displayItems((params, output) -> {
                    for (String id : SUMMONS.keySet()) output.accept(stack(id));
                    output.accept(weapon("energy_blaster"));
                    output.accept(weapon("plasma_grenade"));
                    output.accept(skyCrystal());
                }).build();
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
                Identifier.fromNamespaceAndPath("chaos_mod", "summons"), tab);
    }

    /** Unlocks the summon recipes in the recipe book on join. */
    private static void unlockRecipesOnJoin() {
        // This runs on every join, not only the first. Recipe ids are assumed to be
        // chaos_mod:<summon key>.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer p = handler.player;
            ServerLevel level = p.level();
            for (String id : SUMMONS.keySet()) {
                // The player's UUID is used as the command target selector.
                Cmd.run(level, "recipe give %s chaos_mod:%s", p.getUUID(), id);
            }
            Cmd.run(level, "tellraw %s [{\"text\":\"[Minecraft Was Too Easy] \",\"color\":\"red\",\"bold\":true},"
                            + "{\"text\":\"Summon items are in your recipe book (crafting table) and in the creative tab with the UFO icon.\",\"color\":\"gray\",\"bold\":false}]",
                    p.getUUID());
        });
    }

    /**
     * Each call adds another tab registration and another join and use listener.
     */
    public static void register() {
        registerCreativeTab();
        unlockRecipesOnJoin();

        // Weapons are checked before summons; both share the echo shard base item, but each kind
        // has its own cooldown group.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            ItemStack stack = player.getItemInHand(hand);
            String weapon = weaponId(stack);
            if (weapon != null) {
                // The client only reports success so the hand animation plays; the real work
                // happens in the server's own callback.
                if (level.isClientSide()) return InteractionResult.SUCCESS;
                // For weapons an unexpected player or level type returns FAIL, while the summon
                // branch below returns PASS.
                if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResult.FAIL;
                // Cooldowns are tracked per UseCooldown group, so the blaster and the grenade do
                // not block each other.
                if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
                if (weapon.equals("energy_blaster")) {
                    EnergyWeapons.fireBlaster(sl, sp);
                    // 7 ticks is 0.35 s. The blaster is never consumed.
                    player.getCooldowns().addCooldown(stack, 7);
                } else {
                    EnergyWeapons.throwGrenade(sl, sp);
                    player.getCooldowns().addCooldown(stack, 20);
                    // Grenades are used up unless the player has infinite materials, as in
                    // creative mode.
                    if (!player.hasInfiniteMaterials()) stack.shrink(1);
                }
                return InteractionResult.SUCCESS;
            }
            String which = summonId(stack);
            // PASS leaves ordinary echo shards to other handlers.
            if (which == null) return InteractionResult.PASS;
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;
            if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL; // 5s anti-spam
            Summon s = SUMMONS.get(which);
            // The action runs first. If it throws, no message, cooldown or consumption follows.
            s.action().accept(sl, sp);
            // The message and color are spliced raw into the JSON, so message text must not
            // contain double quotes or backslashes.
            Cmd.run(sl, "title %s actionbar {\"text\":\"%s\",\"color\":\"%s\",\"bold\":true}",
                    sp.getUUID(), s.message(), s.color());
            // The totem sound plays at the user's position at volume 0.6 and pitch 1.4.
            Cmd.run(sl, "playsound minecraft:item.totem.use player %s %.1f %.1f %.1f 0.6 1.4",
                    sp.getUUID(), sp.getX(), sp.getY(), sp.getZ());
            // 100 ticks is 5 s at 20 ticks per second.
            player.getCooldowns().addCooldown(stack, 100);
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        });
    }

    /** Which alien weapon (if any) this stack is. */
    private static String weaponId(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        if (model == null || !model.getNamespace().equals("chaos_mod")) return null;
        String p = model.getPath();
        // Only these two paths count as weapons; any other chaos_mod model falls through to
        // summonId.
        return (p.equals("energy_blaster") || p.equals("plasma_grenade")) ? p : null;
    }

    /** The summon id this stack carries, or null if it isn't one of our summon items. */
    private static String summonId(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        if (model == null || !model.getNamespace().equals("chaos_mod")) return null;
        // Only paths that are SUMMONS keys qualify, so weapons and sky crystals return null here.
        return SUMMONS.containsKey(model.getPath()) ? model.getPath() : null;
    }

    /** Gives one of every summon item, the energy blaster, 8 plasma grenades, and 9 sky crystals. */
    public static void giveAll(ServerLevel level, ServerPlayer p) {
        for (String id : SUMMONS.keySet()) give(level, p, stack(id));
        give(level, p, weapon("energy_blaster"));
        // 8 grenades and 9 crystals each fit in one stack, since grenades stack to 16.
        ItemStack g = weapon("plasma_grenade"); g.setCount(8); give(level, p, g);
        ItemStack c = skyCrystal(); c.setCount(9); give(level, p, c);
    }

    private static void give(ServerLevel level, ServerPlayer p, ItemStack st) {
        // Drop at the player's feet when the inventory is full.
        if (!p.getInventory().add(st)) {
            // The item entity spawns half a block above the player's feet.
            level.addFreshEntity(new ItemEntity(
                    level, p.getX(), p.getY() + 0.5, p.getZ(), st));
        }
    }
}
