// Stand-in host: the launcher that loads the mod, starts the server and one player, and reads the console.
package net.fabricmc.loader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One game: the mod's entrypoints (created once per process, as the loader does), a server on a
 * world folder, one operator player and the client connected to it. The launcher and the tests
 * both drive the mod through this class.
 */
public class StandInLauncher {
    private static boolean loaded;

    public final MinecraftServer server;
    /** The player typing; a new one after each respawn. */
    public ServerPlayer player;
    private final PermissionLevel permission;

    /** Loads the mod if needed, starts a server on this world folder and joins one player. */
    public StandInLauncher(Path world, Consumer<String> out, PermissionLevel permission) {
        loadMod();
        this.permission = permission;
        server = new MinecraftServer(world, out);
        server.start();
        player = server.join("Player");
        Minecraft.getInstance().connect(player);
    }

    /** Creates the entrypoints that fabric.mod.json names: every main one, then every client one. */
    private static synchronized void loadMod() {
        if (loaded) return;
        loaded = true;
        try (InputStream in = StandInLauncher.class.getResourceAsStream("/fabric.mod.json")) {
            JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
            for (JsonElement e : entrypoints.getAsJsonArray("main"))
                ((ModInitializer) create(e.getAsString())).onInitialize();
            for (JsonElement e : entrypoints.getAsJsonArray("client"))
                ((ClientModInitializer) create(e.getAsString())).onInitializeClient();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    /** One server tick, then one client tick; logs what the client received. */
    public void tick() {
        server.tick();
        Minecraft.getInstance().tick();
        for (var payload : Minecraft.getInstance().lastDelivered()) server.log("[client] " + payload);
    }

    /** Ticks n times, plus any ticks a `tick sprint` asked for meanwhile. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
        for (int sprint = server.takeSprint(); sprint > 0; sprint = server.takeSprint())
            for (int i = 0; i < sprint; i++) tick();
    }

    public CommandSourceStack source() {
        return server.createCommandSourceStack(player, permission);
    }

    /** A console line: one of the player's own actions, or a command typed by the player. */
    public void runLine(String line) {
        String[] w = line.trim().split("\\s+");
        ServerLevel level = player.level();
        switch (w[0]) {
            case "slot" -> {
                player.getInventory().setSelectedSlot(Integer.parseInt(w[1]));
                server.chat("Holding " + player.getInventory().getSelectedItem());
            }
            case "use" -> server.chat("use: " + UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND));
            case "useon" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                if (level.getBlockState(pos).isAir()) {
                    server.chat("useon: no block at " + w[1] + " " + w[2] + " " + w[3]);
                    return;
                }
                BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5),
                        Direction.UP, pos, false);
                server.chat("useon: " + UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit));
            }
            case "respawn" -> {
                if (player.isAlive()) {
                    server.chat("respawn: only a dead player respawns");
                    return;
                }
                player = server.respawn(player);
                Minecraft.getInstance().connect(player);
            }
            case "look" -> {
                player.setYRot(Float.parseFloat(w[1]));
                player.setXRot(Float.parseFloat(w[2]));
            }
            default -> server.getCommands().performPrefixedCommand(source(), line.trim());
        }
    }

    /** Saves and stops the server, and disconnects the client. */
    public void stop() {
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    /** A short status: entities per level, what the client has. */
    public String status() {
        StringBuilder s = new StringBuilder("[status] tick ").append(server.getTickCount()).append(" | entities");
        for (ServerLevel l : server.levels())
            if (l.entityCount() > 0) s.append(' ').append(l.dimension().identifier().getPath()).append('=').append(l.entityCount());
        return s.append(" | ").append(Minecraft.getInstance().status()).toString();
    }

    /**
     * Runs the console: arguments are the world folder (default run/world). Ticks 20 times a second;
     * each line read is run on a tick of its own; `stop` or the end of input stops after the queued work.
     */
    public static void main(String[] args) throws InterruptedException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        StandInLauncher game = new StandInLauncher(world, System.out::println, PermissionLevel.OWNERS);
        System.out.println("Started on " + world + " as " + game.player.getName().getString()
                + ". Type a command (chaos ufo, /summon minecraft:villager ~ ~ ~3, tick sprint 600), slot <n>, use, useon <x> <y> <z>, look <yaw> <pitch>, respawn, or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = "\u0000end";
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l);
            } catch (java.io.IOException ignored) {
                // end of input
            }
            lines.add(end);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            // One line a tick, so a line sees what the deferred work of the one before it did.
            String line = lines.poll();
            boolean stop = line != null && (line.equals(end) || line.trim().equals("stop"));
            if (line != null && !stop && !line.isBlank()) {
                System.out.println("> " + line);
                try {
                    game.runLine(line);
                } catch (RuntimeException e) {
                    System.out.println("[error] " + e);
                }
            }
            game.ticks(1);
            if (game.server.getTickCount() % 20 == 0) System.out.println(game.status());
            if (stop) break;
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        game.ticks(1);
        System.out.println(game.status());
        game.stop();
        System.out.println("Stopped; world saved in " + world);
    }
}
