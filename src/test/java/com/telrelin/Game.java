/*
 * Wraps the launcher's game on a world folder and collects every line it prints, so tests can run
 * commands, advance ticks and search the output. run and ticks both return the Game, so calls
 * chain, and close stops the game.
 */
package com.telrelin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.StandInLauncher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;

/** The test harness: the launcher's game on a world folder, with what it printed. */
final class Game implements AutoCloseable {
    final StandInLauncher game;
    final Path world;
    /**
     * Every printed line, appended in order by the launcher through out::add.
     */
    final List<String> out = new ArrayList<>();

    Game() {
        // Owner permission, so the chaos commands are in the player's tree.
        this(tempWorld(), PermissionLevel.OWNERS);
    }

    Game(Path world, PermissionLevel permission) {
        this.world = world;
        game = new StandInLauncher(world, out::add, permission);
    }

    static Path tempWorld() {
        try {
            // A fresh temporary folder per game, so no world data is shared.
            return Files.createTempDirectory("chaos-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs each line as the player types it, then one tick so deferred commands start. */
    Game run(String... lines) {
        // Commands only queue while typed; the single tick afterwards starts what they deferred.
        for (String line : lines) game.runLine(line);
        return ticks(1);
    }

    Game ticks(int n) {
        game.ticks(n);
        return this;
    }

    ServerPlayer player() {
        return game.player;
    }

    ServerLevel level() {
        return game.player.level();
    }

    /** Lines printed that contain the text. */
    List<String> printed(String text) {
        // Substring match over all output so far, kept in print order.
        return out.stream().filter(l -> l.contains(text)).toList();
    }

    boolean said(String text) {
        return !printed(text).isEmpty();
    }

    List<Entity> tagged(ServerLevel level, String tag) {
        // Exact tag match, unlike the prefix helpers in the tests.
        return level.getAllEntitiesList().stream().filter(e -> e.entityTags().contains(tag)).toList();
    }

    @Override
    public void close() {
        game.stop();
    }
}
