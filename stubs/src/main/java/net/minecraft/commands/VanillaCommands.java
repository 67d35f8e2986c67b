// Stand-in host: the vanilla commands whose effect the mod reads back.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Carries out summon, kill, tp, damage, data merge entity, gamemode, tag, time, setblock, fill, tick sprint and execute
 * (as / at / in / positioned / run); every other verb is only logged by the caller.
 */
final class VanillaCommands {
    private VanillaCommands() {
    }

    static void run(CommandSourceStack source, String command) {
        try {
            execute(source, command);
        } catch (RuntimeException e) {
            source.getServer().log("[command failed] " + command + ": " + e.getMessage());
        }
    }

    private static void execute(CommandSourceStack src, String command) {
        List<String> w = words(command);
        MinecraftServer server = src.getServer();
        switch (w.get(0)) {
            case "summon" -> {
                Entity e = EntityTypes.byId(Identifier.parse(w.get(1))).create(src.getLevel());
                e.setPos(w.size() > 4 ? pos(src, w, 2) : src.getPosition());
                if (w.size() > 5) apply(e, compound(w.get(5)));
                src.getLevel().addFreshEntity(e);
            }
            // kill with no argument throws here and is only logged, whereas Minecraft kills the
            // executing entity.
            case "kill" -> {
                for (Entity e : targets(src, w.get(1))) {
                    if (e instanceof LivingEntity) e.kill((ServerLevel) e.level());
                    else e.discard();
                }
            }
            case "tp", "teleport" -> {
                // Only forms that name the entities to move are read; tp <destination> and tp <x y
                // z>, which in Minecraft move the executor, fail here and are only logged.
                List<Entity> who = targets(src, w.get(1));
                boolean toEntity = w.size() == 3;
                Entity dest = toEntity ? targets(src, w.get(2)).get(0) : null;
                for (Entity e : who) {
                    // Relative ~ coordinates come from each moved entity's own position, whereas
                    // Minecraft takes them from the command source, so tp @a ~ ~ ~ leaves players
                    // in place here.
                    CommandSourceStack at = src.withEntity(e).withPosition(e.position()).withLevel(src.getLevel());
                    Vec3 p = toEntity ? dest.position() : pos(at, w, 2);
                    ServerLevel level = toEntity ? (ServerLevel) dest.level() : src.getLevel();
                    if (level != e.level()) level.moveIn(e);
                    e.teleportTo(p.x, p.y, p.z);
                    if (w.size() > 6) {
                        e.setYRot((float) coordinate(w.get(5), e.getYRot()));
                        e.setXRot((float) coordinate(w.get(6), e.getXRot()));
                    }
                }
            }
            case "damage" -> {
                float amount = Float.parseFloat(w.get(2));
                Identifier type = w.size() > 3 ? Identifier.parse(w.get(3)) : Identifier.withDefaultNamespace("generic");
                Entity attacker = w.size() > 5 && w.get(4).equals("by") ? targets(src, w.get(5)).get(0) : null;
                for (Entity e : targets(src, w.get(1))) {
                    ServerLevel level = (ServerLevel) e.level();
                    DamageSource damage = new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, type)), attacker);
                    if (e instanceof LivingEntity living) living.hurtServer(level, damage, amount);
                }
            }
            case "data" -> {
                if (w.get(1).equals("merge") && w.get(2).equals("entity"))
                    for (Entity e : targets(src, w.get(3))) apply(e, compound(w.get(4)));
            }
            case "gamemode" -> {
                // Only creative is modelled (not hurt, not targeted); every other mode is survival here.
                for (Entity e : targets(src, w.size() > 2 ? w.get(2) : "@s"))
                    if (e instanceof Player p) p.setCreative(w.get(1).equals("creative"));
            }
            case "tag" -> {
                for (Entity e : targets(src, w.get(1))) {
                    if (w.get(2).equals("add")) e.addTag(w.get(3));
                    else if (w.get(2).equals("remove")) e.removeTag(w.get(3));
                }
            }
            case "time" -> {
                long value = switch (w.get(2)) {
                    case "day" -> 1000;
                    case "noon" -> 6000;
                    case "night" -> 13000;
                    case "midnight" -> 18000;
                    default -> Long.parseLong(w.get(2));
                };
                if (w.get(1).equals("add")) server.setDayTime(server.getDayTime() + value);
                else if (w.get(1).equals("set")) server.setDayTime(value);
            }
            case "setblock", "fill" -> {
                // A box of one block: setblock x y z block, fill x1 y1 z1 x2 y2 z2 block.
                boolean one = w.get(0).equals("setblock");
                Vec3 a = pos(src, w, 1), b = one ? a : pos(src, w, 4);
                // The block is always placed in its default state; Minecraft's fill modes
                // (replace, keep, hollow, outline, destroy) are ignored and no limit on the block
                // count is applied.
                BlockState state = Block.byId(Identifier.parse(w.get(one ? 4 : 7))).defaultBlockState();
                for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(a), BlockPos.containing(b)))
                    src.getLevel().setBlock(p.immutable(), state, Block.UPDATE_ALL);
            }
            case "tick" -> {
                if (w.get(1).equals("sprint")) server.requestSprint(Integer.parseInt(w.get(2)));
            }
            case "execute" -> executeChain(List.of(src), w, 1);
            default -> {
                // only logged
            }
        }
    }

    /** Applies execute's subcommands to every context, then runs the command after `run` in each. */
    private static void executeChain(List<CommandSourceStack> contexts, List<String> w, int i) {
        if (w.get(i).equals("run")) {
            String rest = String.join(" ", w.subList(i + 1, w.size()));
            // The rest goes straight to this class's verbs, not through the dispatcher, so a
            // registered command after run does nothing here, unlike in Minecraft.
            for (CommandSourceStack c : contexts) execute(c, rest);
            return;
        }
        List<CommandSourceStack> next = new ArrayList<>();
        int skip = 2;
        for (CommandSourceStack c : contexts) {
            switch (w.get(i)) {
                case "as" -> targets(c, w.get(i + 1)).forEach(e -> next.add(c.withEntity(e).withPosition(c.getPosition())));
                case "at" -> targets(c, w.get(i + 1)).forEach(e -> next.add(c.withLevel((ServerLevel) e.level()).withPosition(e.position())));
                case "in" -> next.add(c.withLevel(c.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(w.get(i + 1))))));
                case "positioned" -> {
                    next.add(c.withPosition(pos(c, w, i + 1)));
                    skip = 4;
                }
                // Subcommands valid in Minecraft such as if, unless, facing, rotated, anchored,
                // align and store throw here, and the whole line is only logged.
                default -> throw new IllegalArgumentException("unsupported execute part " + w.get(i));
            }
        }
        executeChain(next, w, i + skip);
    }

    // ---- targets and positions ----

    private static Vec3 pos(CommandSourceStack src, List<String> w, int i) {
        Vec3 at = src.getPosition();
        return new Vec3(coordinate(w.get(i), at.x), coordinate(w.get(i + 1), at.y), coordinate(w.get(i + 2), at.z));
    }

    /** A number, or ~ / ~n relative to the base. */
    private static double coordinate(String s, double base) {
        if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
        return Double.parseDouble(s);
    }

    /** Entities named by a selector (@s @p @a @e with tag, type, distance, x/y/z, limit), a UUID or a player name. */
    static List<Entity> targets(CommandSourceStack src, String selector) {
        MinecraftServer server = src.getServer();
        List<Entity> found = new ArrayList<>();
        if (!selector.startsWith("@")) {
            ServerPlayer byName = server.getPlayerList().getPlayerByName(selector);
            if (byName != null) return List.of(byName);
            // A name that is neither an online player nor a UUID throws here and is only logged,
            // where Minecraft reports that no entity was found.
            UUID id = UUID.fromString(selector);
            for (ServerLevel l : server.levels()) if (l.getEntity(id) != null) found.add(l.getEntity(id));
            return found;
        }
        char kind = selector.charAt(1);
        if (kind == 's') return src.getEntity() != null ? List.of(src.getEntity()) : List.of();
        // Keys other than tag, type, distance, x, y, z and limit are parsed but never applied,
        // where Minecraft filters by them (name, scores, dx and others).
        Map<String, List<String>> args = new LinkedHashMap<>();
        if (selector.length() > 2)
            for (String part : selector.substring(3, selector.length() - 1).split(","))
                args.computeIfAbsent(part.substring(0, part.indexOf('=')), k -> new ArrayList<>()).add(part.substring(part.indexOf('=') + 1));
        Vec3 origin = new Vec3(num(args, "x", src.getPosition().x), num(args, "y", src.getPosition().y), num(args, "z", src.getPosition().z));
        // Only the source's level is searched, whereas Minecraft's @a and @e search every
        // dimension when no distance or volume argument is given.
        List<? extends Entity> pool = kind == 'e' ? src.getLevel().getAllEntitiesList() : src.getLevel().players();
        for (Entity e : pool) {
            if (!e.isAlive()) continue;
            if (!args.getOrDefault("tag", List.of()).stream().allMatch(t -> t.startsWith("!") ? !e.entityTags().contains(t.substring(1)) : e.entityTags().contains(t))) continue;
            if (args.containsKey("type") && !EntityTypes.byId(Identifier.parse(args.get("type").get(0))).equals(e.getType())) continue;
            if (args.containsKey("distance") && !inRange(args.get("distance").get(0), e.position().distanceTo(origin))) continue;
            found.add(e);
        }
        // Results are always sorted nearest first, unlike Minecraft's arbitrary default for @a and
        // @e; @r yields every matching player here, not one at random.
        found.sort(Comparator.comparingDouble(e -> e.position().distanceTo(origin)));
        int limit = kind == 'p' ? 1 : (int) num(args, "limit", Integer.MAX_VALUE);
        return new ArrayList<>(found.subList(0, Math.min(limit, found.size())));
    }

    private static double num(Map<String, List<String>> args, String key, double fallback) {
        return args.containsKey(key) ? Double.parseDouble(args.get(key).get(0)) : fallback;
    }

    /** "5", "..5", "2..", "2..5". */
    private static boolean inRange(String range, double d) {
        int dots = range.indexOf("..");
        if (dots < 0) return d == Double.parseDouble(range);
        String lo = range.substring(0, dots), hi = range.substring(dots + 2);
        return (lo.isEmpty() || d >= Double.parseDouble(lo)) && (hi.isEmpty() || d <= Double.parseDouble(hi));
    }

    // ---- entity data ----

    /** Sets what the mod reads back: UUID, Tags, Health, CustomName, Rotation, Motion, a dropped Item and the flag fields. */
    private static void apply(Entity e, Map<String, Object> data) {
        data.forEach((key, v) -> {
            switch (key) {
                case "UUID" -> {
                    int[] a = ((List<?>) v).stream().mapToInt(n -> ((Number) n).intValue()).toArray();
                    e.setUUID(new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL)));
                }
                // Tags are added to the existing ones, whereas data merge in Minecraft replaces
                // the whole list.
                case "Tags" -> ((List<?>) v).forEach(t -> e.addTag((String) t));
                case "Health" -> ((LivingEntity) e).setHealth(((Number) v).floatValue());
                case "CustomName" -> e.setCustomName(Component.literal(v instanceof Map<?, ?> m ? (String) m.get("text") : (String) v));
                case "Rotation" -> {
                    e.setYRot(((Number) ((List<?>) v).get(0)).floatValue());
                    e.setXRot(((Number) ((List<?>) v).get(1)).floatValue());
                }
                case "Motion" -> {
                    List<?> m = (List<?>) v;
                    e.setDeltaMovement(((Number) m.get(0)).doubleValue(), ((Number) m.get(1)).doubleValue(), ((Number) m.get(2)).doubleValue());
                }
                case "Item" -> {
                    // A thrown snowball carries an Item too (its look); only a dropped item holds one.
                    if (!(e instanceof ItemEntity drop)) return;
                    Map<?, ?> item = (Map<?, ?>) v;
                    drop.setItem(new ItemStack(new Item((String) item.get("id")),
                            item.get("count") instanceof Number n ? n.intValue() : 1));
                }
                case "NoGravity" -> e.setNoGravity(flag(v));
                case "Silent" -> e.setSilent(flag(v));
                case "Invisible" -> e.setInvisible(flag(v));
                case "Invulnerable" -> e.setPermanentlyInvulnerable(flag(v));
                case "NoAI" -> { if (e instanceof Mob m) m.setNoAi(flag(v)); }
                case "PersistenceRequired" -> { if (e instanceof Mob m && flag(v)) m.setPersistenceRequired(); }
                default -> {
                    // not read back by the mod
                }
            }
        });
    }

    private static boolean flag(Object v) {
        return ((Number) v).intValue() != 0;
    }

    // ---- parsing ----

    /** Splits on spaces outside braces, brackets and quotes. */
    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) quoted = !quoted;
            else if (!quoted && (c == '{' || c == '[')) depth++;
            else if (!quoted && (c == '}' || c == ']')) depth--;
            if (c == ' ' && depth == 0 && !quoted) {
                if (!cur.isEmpty()) out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        if (!cur.isEmpty()) out.add(cur.toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(String snbt) {
        return (Map<String, Object>) new Snbt(snbt).value();
    }

    /** A reader of SNBT: compounds, lists, typed arrays, quoted and bare strings, numbers with suffixes. */
    private static final class Snbt {
        private final String s;
        private int i;

        Snbt(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (peek() != '}') {
                    String key = token(":");
                    skip();
                    i++; // ':'
                    m.put(key, value());
                    if (peek() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (s.length() > i + 1 && s.charAt(i + 1) == ';') i += 2;
                while (peek() != ']') {
                    l.add(value());
                    if (peek() == ',') i++;
                }
                i++;
                return l;
            }
            String t = token("");
            if (c == '"' || c == '\'') return t;
            return number(t);
        }

        private static Object number(String t) {
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) return lower.equals("true") ? 1 : 0;
            try {
                char last = lower.charAt(lower.length() - 1);
                String body = "bslfd".indexOf(last) >= 0 ? t.substring(0, t.length() - 1) : t;
                return body.contains(".") || last == 'f' || last == 'd' ? (Object) Double.parseDouble(body) : (Object) Long.parseLong(body);
            } catch (NumberFormatException e) {
                return t;
            }
        }

        /** A quoted string, or a bare one up to a separator (and, for keys, a colon). */
        private String token(String stops) {
            skip();
            char q = s.charAt(i);
            StringBuilder b = new StringBuilder();
            if (q == '"' || q == '\'') {
                for (i++; s.charAt(i) != q; i++) {
                    if (s.charAt(i) == '\\') i++;
                    b.append(s.charAt(i));
                }
                i++;
                return b.toString();
            }
            while (i < s.length() && (",]} " + stops).indexOf(s.charAt(i)) < 0) b.append(s.charAt(i++));
            return b.toString();
        }

        private char peek() {
            skip();
            return s.charAt(i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
