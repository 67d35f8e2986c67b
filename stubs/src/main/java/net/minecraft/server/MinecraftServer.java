// Stand-in for the host class net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The game server: a flat overworld plus a level for each dimension in the data pack, built from
 * its flat generator's layers, the players, the commands, and the tick that drives them.
 * Everything it prints goes to one log.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Consumer<String> out;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final RegistryAccess registries = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private int tickCount, sprint;
    private long gameTime, dayTime;

    public MinecraftServer(Path worldDir, Consumer<String> out) {
        this.worldDir = worldDir;
        this.out = out;
    }

    /** Loads the data pack and levels, fires STARTING, registers commands, fires STARTED. */
    public void start() {
        Registry<DamageType> damageTypes = new Registry<>(Registries.DAMAGE_TYPE);
        // Every built-in type gets its path as message id and exhaustion 0.1; in Minecraft's own
        // data many have other message ids, such as inFire, and some have other exhaustion values.
        for (ResourceKey<DamageType> key : DamageTypes.VANILLA)
            Registry.register(damageTypes, key.identifier(), new DamageType(key.identifier().getPath(), 0.1F));
        dataPack("damage_type").forEach((id, json) -> Registry.register(damageTypes, id,
                new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
        registries.add(Registries.DAMAGE_TYPE, damageTypes);
        List<BlockState> ground = new ArrayList<>(List.of(Blocks.BEDROCK.defaultBlockState()));
        ground.addAll(Collections.nCopies(ServerLevel.FLAT_TOP - 4 - ServerLevel.MIN_Y, Blocks.STONE.defaultBlockState()));
        ground.addAll(Collections.nCopies(3, Blocks.DIRT.defaultBlockState()));
        ground.add(Blocks.GRASS_BLOCK.defaultBlockState());
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, ground, worldDir.resolve("data")));
        dataPack("dimension").forEach((id, json) -> {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            List<BlockState> layers = new ArrayList<>();
            for (JsonElement layer : json.getAsJsonObject("generator").getAsJsonObject("settings").getAsJsonArray("layers"))
                layers.addAll(Collections.nCopies(layer.getAsJsonObject().get("height").getAsInt(),
                        Block.byId(Identifier.parse(layer.getAsJsonObject().get("block").getAsString())).defaultBlockState()));
            levels.put(key, new ServerLevel(this, key, layers,
                    worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data")));
        });
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServer(this);
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), registries, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServer(this);
    }

    /** One tick: entities, END_SERVER_TICK, then the clocks advance. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tickEntities();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        // Both clocks advance here after END_SERVER_TICK, and the day clock always advances; in
        // Minecraft each level advances them in its own tick before that event, and the day clock
        // stops when the daylight cycle rule is off.
        gameTime++;
        dayTime++;
    }

    /** Joins a player at the overworld spawn and fires JOIN. */
    public ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(this, overworld(), name);
        // A joining player always starts at this fixed spawn; Minecraft puts a returning player
        // back at their saved position.
        p.setPos(0.5, ServerLevel.FLAT_TOP + 1, 0.5);
        playerList.add(p);
        overworld().addFreshEntity(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, payload -> ServerPlayNetworking.send(p, payload), this);
        return p;
    }

    /**
     * The death screen's respawn: a new player with the same UUID, name and game mode at the
     * overworld spawn takes the dead one's place, then AFTER_RESPAWN fires.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer p = new ServerPlayer(this, overworld(), old.getName().getString());
        p.setUUID(old.getUUID());
        p.setCreative(old.isCreative());
        // Always the overworld spawn; Minecraft uses the player's respawn point when one is set.
        p.setPos(0.5, ServerLevel.FLAT_TOP + 1, 0.5);
        old.discard();
        playerList.getPlayers().set(playerList.getPlayers().indexOf(old), p);
        overworld().addFreshEntity(p);
        // alive is always false here; Minecraft passes true when the player comes back from the
        // End.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, p, false);
        return p;
    }

    public void leave(ServerPlayer p) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, this);
        playerList.remove(p);
        p.level().removeEntity(p);
        p.disconnect();
    }

    /** Saves every level's dirty data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    /** Disconnects the players, saves, and fires STOPPING and STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServer(this);
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) leave(p);
        saveAll();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServer(this);
    }

    public void log(String line) {
        log.add(line);
        out.accept(line);
    }

    /** Chat shown to the player. */
    public void chat(String line) {
        log("[chat] " + line);
    }

    public RegistryAccess registryAccess() { return registries; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Collection<ServerLevel> levels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }

    /** `tick sprint n`: the driver runs n more ticks at once. */
    public void requestSprint(int ticks) { sprint += ticks; }

    public int takeSprint() {
        int n = sprint;
        sprint = 0;
        return n;
    }

    /** The console's source: full permission, at the overworld spawn. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), new Vec3(0.5, ServerLevel.FLAT_TOP + 1, 0.5), null,
                PermissionLevel.OWNERS, false);
    }

    /** A player's own source, at the given permission. */
    public CommandSourceStack createCommandSourceStack(ServerPlayer p, PermissionLevel permission) {
        return new CommandSourceStack(this, p.level(), p.position(), p, permission, false);
    }

    /** The JSON files under data/<namespace>/<kind>/ on the class path, by id. */
    private static Map<Identifier, JsonObject> dataPack(String kind) {
        Map<Identifier, JsonObject> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                FileSystem jar = root.getProtocol().equals("jar")
                        ? FileSystems.newFileSystem(root.toURI(), Map.of()) : null;
                Path data = jar != null ? jar.getPath("data") : Path.of(root.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path f : files.toList()) {
                        Path rel = data.relativize(f);
                        if (rel.getNameCount() != 3 || !rel.getName(1).toString().equals(kind)
                                || !f.toString().endsWith(".json")) continue;
                        String name = rel.getName(2).toString();
                        try (InputStream in = Files.newInputStream(f)) {
                            found.put(Identifier.fromNamespaceAndPath(rel.getName(0).toString(),
                                    name.substring(0, name.length() - 5)),
                                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                        }
                    }
                } finally {
                    if (jar != null) jar.close();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
