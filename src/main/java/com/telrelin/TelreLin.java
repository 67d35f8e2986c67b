/*
 * Hooks the mod into the Fabric server lifecycle during onInitialize: three clientbound payload
 * types and four particle types are registered, damage, death and entity-load events are routed to
 * the feature managers, and one end-of-tick callback drives those managers in a fixed order.
 * Static state in the managers is cleared by resetSession both before a server starts and after it
 * stops, and once levels exist every entity tagged chaos_part is killed. The /chaos command tree
 * exposes the features to operators, with most subcommands wrapped by CommandQueue.defer and the
 * dread and cloud status and toggle branches running directly.
 */
package com.telrelin;

import com.telrelin.airraid.AirRaidManager;
import com.telrelin.airraid.Cmd;
import com.telrelin.alien.AlienLoot;
import com.telrelin.alien.AlienManager;
import com.telrelin.alien.BlockSucker;
import com.telrelin.alien.CrashSite;
import com.telrelin.alien.EnergyWeapons;
import com.telrelin.alien.GalacticCannon;
import com.telrelin.alien.MegaBlackHole;
import com.telrelin.alien.Singularity;
import com.telrelin.core.ChaosItems;
import com.telrelin.core.ChaosLevel;
import com.telrelin.core.CloudSettings;
import com.telrelin.core.CommandQueue;
import com.telrelin.core.Summons;
import com.telrelin.dread.DreadEvents;
import com.telrelin.dread.DreadRealms;
import com.telrelin.dread.DreadSettings;
import com.telrelin.police.PoliceManager;
import com.telrelin.sky.Aurelion;
import com.telrelin.sky.CrystalAurora;
import com.telrelin.sky.SkyMobs;
import com.telrelin.sky.SkyRealm;
import com.telrelin.tornado.TornadoManager;
import com.telrelin.warden.WardenBoss;
import com.telrelin.zombie.ZombieWarriors;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.fabricmc.fabric.api.permission.v1.PermissionPredicates;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod entry point: registers payloads, particles, event handlers and the /chaos command. */
public class TelreLin implements ModInitializer {

    /**
     * Namespace for every identifier built by id and the logger's name, so payload, particle and
     * permission ids all read chaos_mod:<path>.
     */
    public static final String MOD_ID = "chaos_mod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * These particle types are created here but are only usable once onInitialize registers them.
     * The true flag makes each one always spawn regardless of distance from the viewer.
     */
    public static final SimpleParticleType NUKE_GLOW = FabricParticleTypes.simple(true);
    public static final SimpleParticleType NUKE_HALO = FabricParticleTypes.simple(true);
    public static final SimpleParticleType NUKE_PUFF = FabricParticleTypes.simple(true);
    public static final SimpleParticleType AURORA_RAY = FabricParticleTypes.simple(true);

    @Override
    public void onInitialize() {
        // Only the clientbound play direction is registered, so these three payloads travel from
        // server to client during play and are not accepted the other way.
        PayloadTypeRegistry.clientboundPlay().register(FlashPayload.TYPE, FlashPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NukeFxPayload.TYPE, NukeFxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FxPayload.TYPE, FxPayload.CODEC);

        // Registration has to happen during initialization, before the registries freeze, and each
        // id becomes, for example, chaos_mod:nuke_glow.
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("nuke_glow"), NUKE_GLOW);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("nuke_halo"), NUKE_HALO);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("nuke_puff"), NUKE_PUFF);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("aurora_ray"), AURORA_RAY);

        Singularity.register();

        // Fabric stops at the first ALLOW_DAMAGE callback that returns false and cancels the
        // damage. Registration order therefore decides which of these three managers is asked
        // first and whether the later ones are asked at all.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(PoliceManager::allowDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(AlienManager::allowDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(SkyMobs::allowDamage);

        // each handler may remove the entity; later handlers are skipped once it is gone
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Entities whose UUID Singularity reports as captured skip every load hook below.
            if (Singularity.captured(entity.getUUID())) return;
            DreadEvents.onEntityLoad(entity);
            if (entity.isRemoved()) return;
            SkyMobs.onLoad(entity, level);
            if (entity.isRemoved()) return;
            // The last three hooks run back to back with no removal check between them.
            ZombieWarriors.onLoad(entity, level);
            TornadoManager.onLoad(entity, level);
            WardenBoss.onLoad(entity, level);
        });

        // a player hitting a villager calls an air raid, hitting an iron golem calls the police
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
            // Damage that was fully blocked, for example by a shield, triggers nothing.
            if (blocked) return;
            // getEntity is the entity responsible for the damage, so a player's arrow counts the
            // same as a melee hit. Mobs and environmental damage are ignored.
            if (!(source.getEntity() instanceof Player player)) return;
            // Skips client-side levels and gives the managers a ServerLevel to work with.
            if (!(entity.level() instanceof ServerLevel sl)) return;
            if (entity.getType() == EntityTypes.VILLAGER)
                AirRaidManager.onVillagerAttacked(sl, entity, player);
            else if (entity.getType() == EntityTypes.IRON_GOLEM)
                PoliceManager.onGolemAttacked(sl, entity, player);
        });

        ChaosItems.register();
        SkyRealm.register();

        // Unlike ALLOW_DAMAGE, these death callbacks have no early exit, so all three handlers see
        // each death in this order.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            PoliceManager.onDeath(entity);
            AlienLoot.onDeath(entity, source);
            SkyMobs.onDeath(entity, source);
        });

        // Runs at the end of every server tick and calls each subsystem in the listed order.
        // CommandQueue comes first, so whatever it processes is handled before the managers tick
        // in that same tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            CommandQueue.tick(server);
            AirRaidManager.tick(server);
            PoliceManager.tick(server);
            ChaosLevel.tick(server);
            ZombieWarriors.tick(server);
            AlienManager.tick(server);
            // AlienManager gets a second per-tick call here, right after its main tick.
            AlienManager.tickTests();
            CrashSite.tick(server);
            GalacticCannon.tick();
            MegaBlackHole.tick();
            BlockSucker.tick();
            // BlockSucker's sweep follows its tick each tick and, unlike tick, receives the
            // server.
            BlockSucker.sweep(server);
            Singularity.tick(server);
            EnergyWeapons.tick();
            SkyRealm.tick(server);
            SkyMobs.tick(server);
            Aurelion.tick();
            TornadoManager.tick(server);
            WardenBoss.tick(server);
            CrystalAurora.tick(server);
            DreadEvents.tick(server);
        });

        // Static fields outlive a world within the same JVM, for example when a singleplayer
        // player leaves and opens another world. Session state is therefore cleared both before a
        // new server starts and after one stops.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> resetSession());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> resetSession());
        // SERVER_STARTED fires after the levels exist, so the cleanup command can be run in each
        // of them.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // remove leftover chaos parts in every level
            for (ServerLevel sl : server.getAllLevels())
                Cmd.run(sl, "kill @e[tag=chaos_part]");
            // The police team is set up on every start, after SERVER_STARTING has already reset
            // the session state.
            PoliceManager.setupTeam(server);
        });

        // Every subcommand sits under /chaos, whose requires check uses the permission node
        // chaos_mod:command/chaos with gamemaster level supplied as the default. Sources that fail
        // the check do not get the command.
        CommandRegistrationCallback.EVENT.register((dispatcher, ra, env) -> dispatcher.register(
                Commands.literal("chaos")
                .requires(PermissionPredicates.require(id("command/chaos"), PermissionLevel.GAMEMASTERS))
                .then(Commands.literal("hand").executes(CommandQueue.defer(ctx -> {
                    // getPlayerOrException throws a command error when the source is not a player,
                    // such as the console, so player-based subcommands fail there.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // A false result becomes a thrown command exception, which Brigadier reports
                    // to the sender as a failure with the message below.
                    if (!DreadEvents.startHand(p.level(), p))
                        throw new SimpleCommandExceptionType(
                                Component.literal("The Hand is already active, or you are outside the Overworld.")).create();
                    // Returning 1 reports one successful execution to Brigadier.
                    return 1;
                })))
                .then(Commands.literal("eye").executes(CommandQueue.defer(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    if (!DreadEvents.startEye(p.level(), p))
                        throw new SimpleCommandExceptionType(
                                Component.literal("The Eye is already active, or you are outside the Overworld.")).create();
                    return 1;
                })))
                .then(Commands.literal("dread")
                    .executes(ctx -> {
                        // Settings are read for the command source's level, and sendSuccess with
                        // broadcast false echoes the status only to the sender.
                        boolean on = DreadSettings.get(ctx.getSource().getLevel()).enabled;
                        ctx.getSource().sendSuccess(() -> Component.literal("Void Hand / Eye schedules: "
                                + (on ? "ON" : "OFF") + ". /chaos dread on | off | stop | escape"), false);
                        return 1;
                    })
                    .then(Commands.literal("off").executes(ctx -> {
                        // off disables the schedule and also ends running encounters, while on
                        // below only re-enables and starts nothing.
                        DreadSettings.get(ctx.getSource().getLevel()).enabled(false);
                        DreadEvents.stop(ctx.getSource().getServer());
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Void Hand and Eye schedules OFF. Active encounters stopped."), false);
                        return 1;
                    }))
                    .then(Commands.literal("on").executes(ctx -> {
                        DreadSettings.get(ctx.getSource().getLevel()).enabled(true);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Void Hand and Eye schedules ON."), false);
                        return 1;
                    }))
                    .then(Commands.literal("stop").executes(ctx -> {
                        // Ends active encounters but leaves the schedule setting unchanged.
                        DreadEvents.stop(ctx.getSource().getServer());
                        return 1;
                    }))
                    .then(Commands.literal("escape").executes(ctx -> {
                        // Acts only on the executing player and needs a player source.
                        DreadRealms.escape(ctx.getSource().getPlayerOrException());
                        return 1;
                    })))
                .then(Commands.literal("airraid").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    // The bomber is aimed at the player's current position and carries the
                    // player's UUID.
                    AirRaidManager.launchBomber(p.level(), p.getX(), p.getY(), p.getZ(), p.getUUID());
                    return 1;
                })))
                .then(Commands.literal("police").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    // The player is passed as both the attacked entity and the attacker, reusing
                    // the golem-attack path without any golem.
                    PoliceManager.onGolemAttacked(p.level(), p, p);
                    return 1;
                })))
                .then(Commands.literal("zombie").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    Summons.zombieWarrior(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("items").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    ChaosItems.giveAll(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("ufo").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    AlienManager.spawnUfo(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("crash").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    CrashSite.crashNear(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("cannon").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    GalacticCannon.fireAt(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("god").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    Aurelion.descend(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("cloud")
                        .executes(ctx -> {
                            // The flag is read per level here, while the on and off branches set
                            // it through the server.
                            boolean on = CloudSettings.cloudMenEnabled(ctx.getSource().getLevel());
                            ctx.getSource().sendSuccess(() -> Component.literal("Cloud Men are "
                                    + (on ? "ON" : "OFF") + ". Use /chaos cloud on or /chaos cloud off."), false);
                            return 1;
                        })
                        .then(Commands.literal("off").executes(ctx -> {
                            SkyMobs.setCloudMenEnabled(ctx.getSource().getServer(), false);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Cloud Men are OFF. Existing Cloud Men removed; new spawns disabled in this world."), false);
                            return 1;
                        }))
                        .then(Commands.literal("on").executes(ctx -> {
                            SkyMobs.setCloudMenEnabled(ctx.getSource().getServer(), true);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Cloud Men are ON. Natural spawning and /chaos cloudman are enabled again."), false);
                            return 1;
                        })))
                .then(Commands.literal("cloudman").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    // Refuses before any spawn point is computed, so nothing spawns while the flag
                    // is off.
                    if (!CloudSettings.cloudMenEnabled(p.level()))
                        throw new SimpleCommandExceptionType(
                                Component.literal("Cloud Men are disabled. Use /chaos cloud on to enable them.")).create();
                    // six blocks ahead of the player, facing-relative
                    double yaw = Math.toRadians(p.getYRot());
                    // Worked example: yaw 0 gives sin 0 and cos 1, so the spawn lands 6 blocks
                    // toward +Z. Yaw 90 gives x minus 6 with z unchanged, which is toward -X,
                    // matching the game's yaw convention.
                    double sx = p.getX() - Math.sin(yaw) * 6;
                    double sz = p.getZ() + Math.cos(yaw) * 6;
                    // Spawns at the player's own Y rather than at a computed height.
                    SkyMobs.spawnCloudMan(p.level(), sx, p.getY(), sz);
                    return 1;
                })))
                .then(Commands.literal("sky").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    SkyRealm.goUp(ctx.getSource().getServer(), p);
                    return 1;
                })))
                .then(Commands.literal("blackhole").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    double yaw = Math.toRadians(p.getYRot());
                    // Uses the same facing-relative offset as cloudman but 25 blocks out. Only X
                    // and Z are passed, so height is left to testStrike.
                    AlienManager.testStrike(p.level(), p.getX() - Math.sin(yaw) * 25,
                            p.getZ() + Math.cos(yaw) * 25);
                    return 1;
                })))
                .then(Commands.literal("aurora").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    CrystalAurora.start(p.level());
                    return 1;
                })))
                .then(Commands.literal("megahole").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    double yaw = Math.toRadians(p.getYRot());
                    // Places the target 90 blocks ahead along the player's facing, so yaw 0 puts
                    // it at z + 90 with x unchanged.
                    MegaBlackHole.spawn(p.level(), p.getX() - Math.sin(yaw) * 90,
                            p.getZ() + Math.cos(yaw) * 90);
                    return 1;
                })))
                .then(Commands.literal("tornado").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    TornadoManager.spawnNear(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("warden").executes(CommandQueue.defer(ctx -> {
                    var p = ctx.getSource().getPlayerOrException();
                    WardenBoss.spawnNear(p.level(), p);
                    return 1;
                })))
                .then(Commands.literal("level")
                        .then(Commands.argument("value",
                                IntegerArgumentType.integer(0, 5))
                .executes(CommandQueue.defer(ctx -> {
                    // Brigadier rejects values outside 0 to 5 before this body runs, so v is
                    // always in that range.
                    int v = IntegerArgumentType.getInteger(ctx, "value");
                    ChaosLevel.set(v);
                    var p = ctx.getSource().getPlayerOrException();
                    // Broadcasts to every player: 0 is shown as automatic and any other value as
                    // its number, so 3 prints Chaos Level set to 3.
                    Cmd.run(p.level(), "tellraw @a {\"text\":\"Chaos Level set to %s\",\"color\":\"red\"}",
                            v == 0 ? "automatic" : String.valueOf(v));
                    return 1;
                }))))
        ));

        LOGGER.info("Minecraft Was Too Easy loaded. Do NOT hit the villagers.");
    }

    /** Clears all run-local state; called when a server starts and after it stops. */
    private static void resetSession() {
        // Covers the same subsystems as the tick callback plus AlienLoot, which has no tick call,
        // and follows the tick order.
        CommandQueue.resetSession();
        AirRaidManager.resetSession();
        PoliceManager.resetSession();
        ChaosLevel.resetSession();
        ZombieWarriors.resetSession();
        AlienManager.resetSession();
        AlienLoot.resetSession();
        CrashSite.resetSession();
        GalacticCannon.resetSession();
        MegaBlackHole.resetSession();
        BlockSucker.resetSession();
        Singularity.resetSession();
        EnergyWeapons.resetSession();
        SkyRealm.resetSession();
        SkyMobs.resetSession();
        Aurelion.resetSession();
        TornadoManager.resetSession();
        WardenBoss.resetSession();
        CrystalAurora.resetSession();
        DreadEvents.resetSession();
    }

    /**
     * Builds ids in this mod's namespace, so id("fx") gives chaos_mod:fx. The payload types,
     * particles and the command permission node all use it.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
