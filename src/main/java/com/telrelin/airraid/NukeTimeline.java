package com.telrelin.airraid;

import com.telrelin.TelreLin;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mushroom cloud, played back from data.
 *
 * The cloud is loaded from nuke_timeline.json in the mod jar: a list of puffs,
 * each with a rotation, a lifetime and keyframes, reduced here to the events
 * that have to run on each tick.
 */
public final class NukeTimeline {
    private NukeTimeline() {}

    /** One keyframe: {@code [t, x, y, z, s, sy]}. */
    public record Key(int t, float x, float y, float z, float s, float sy) {}

    /** One block of the cloud: rotation, spawn and kill ticks, and keyframes. */
    public record Puff(float[] rot, int spawn, int kill, Key[] keys) {}

    public sealed interface Event
            permits Spawn, Move, SetBlock, SetLight, Kill {}
    public record Spawn(int puff, String block, int sky, int light) implements Event {}
    public record Move(int puff, int key, int ticks) implements Event {}
    public record SetBlock(int puff, String block) implements Event {}
    /** Changes a puff's sky and block light. */
    public record SetLight(int puff, int sky, int light) implements Event {}
    public record Kill(int puff) implements Event {}

    private static List<Puff> puffs;
    /** Events to run, keyed by tick. */
    private static Map<Integer, List<Event>> events;
    private static int duration;

    public static synchronized void load() {
        // Loads only once; after a failure the empty lists stay, so every call returns no events.
        if (puffs != null) return;
        puffs = new ArrayList<>();
        events = new HashMap<>();
        try (InputStream in = NukeTimeline.class.getResourceAsStream(
                "/assets/chaos_mod/nuke_timeline.json")) {
            if (in == null) {
                TelreLin.LOGGER.error("nuke_timeline.json is missing! The mushroom cloud will not show.");
                // A duration of 0 signals that there is no timeline.
                duration = 0;
                return;
            }
            var root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            duration = root.get("duration").getAsInt();

            var arr = root.getAsJsonArray("puffs");
            for (int i = 0; i < arr.size(); i++) {
                var p = arr.get(i).getAsJsonObject();
                var r = p.getAsJsonArray("rot");
                float[] rot = { r.get(0).getAsFloat(), r.get(1).getAsFloat(),
                                r.get(2).getAsFloat(), r.get(3).getAsFloat() };
                int spawn = p.get("spawn").getAsInt();
                int kill = p.get("kill").getAsInt();
                var ks = p.getAsJsonArray("keys");
                Key[] keys = new Key[ks.size()];
                for (int k = 0; k < ks.size(); k++) {
                    var a = ks.get(k).getAsJsonArray();
                    keys[k] = new Key(a.get(0).getAsInt(),
                            a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat(),
                            a.get(4).getAsFloat(), a.get(5).getAsFloat());
                }
                puffs.add(new Puff(rot, spawn, kill, keys));

                // Authored changes reduce to: what the block starts as, and the ticks
                // on which it changes.
                String block = "minecraft:stone";
                int sky = 15, light = 0;
                for (var e : p.getAsJsonArray("blocks")) {
                    var a = e.getAsJsonArray();
                    // Keyframe changes at or before spawn set the starting state, and only the
                    // last one counts, so entries must be in tick order.
                    if (a.get(0).getAsInt() <= spawn) {
                        block = a.get(1).getAsString();
                    } else {
                        add(a.get(0).getAsInt(), new SetBlock(i, a.get(1).getAsString()));
                    }
                }
                for (var e : p.getAsJsonArray("light")) {
                    var a = e.getAsJsonArray();
                    if (a.get(0).getAsInt() <= spawn) {
                        sky = a.get(1).getAsInt();
                        light = a.get(2).getAsInt();
                    } else {
                        add(a.get(0).getAsInt(), new SetLight(i, a.get(1).getAsInt(), a.get(2).getAsInt()));
                    }
                }
                add(spawn, new Spawn(i, block, sky, light));

                // Each move starts at the previous key (never before the tick after
                // spawn) and lasts until key k, at least one tick.
                for (int k = 1; k < keys.length; k++) {
                    // Events at spawn tick itself are reserved for the Spawn, so moves start at
                    // spawn plus 1 or later.
                    int start = Math.max(keys[k - 1].t(), spawn + 1);
                    // Keys closer together than the start get a one-tick move instead of zero or
                    // negative.
                    int ticks = Math.max(1, keys[k].t() - start);
                    add(start, new Move(i, k, ticks));
                }
                add(kill, new Kill(i));
            }
            TelreLin.LOGGER.info("Loaded nuke timeline: {} puffs, {} ticks", puffs.size(), duration);
        } catch (Exception e) {
            TelreLin.LOGGER.error("Could not load nuke_timeline.json", e);
            duration = 0;
        }
    }

    private static void add(int t, Event e) {
        events.computeIfAbsent(t, k -> new ArrayList<>()).add(e);
    }

    /** Length of the timeline in ticks. */
    public static int duration() { load(); return duration; }

    /**
     * Throws if called before load or with an index out of range.
     */
    public static Puff puff(int i) { return puffs.get(i); }

    public static List<Event> eventsAt(int t) {
        load();
        // Ticks with no events get a shared empty list that cannot be changed.
        return events.getOrDefault(t, List.of());
    }
}
