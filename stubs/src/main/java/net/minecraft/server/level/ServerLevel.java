// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A server dimension: a block map over a generated base (flat layers from the bottom up, none for
 * a void), the entities in it, its saved data and chunk tickets.
 */
public class ServerLevel extends Level {
    public static final int MIN_Y = -64, MAX_Y = 319;
    /** Top block of the overworld's base (grass); players stand at FLAT_TOP + 1. */
    public static final int FLAT_TOP = 63;
    private static final int VIEW_CHUNKS = 10;

    private final MinecraftServer server;
    /** The base's blocks from MIN_Y up; above them is air. */
    private final List<BlockState> layers;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** The players among the entities, kept apart because the mod asks for them many times a tick. */
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final Set<ChunkPos> requestedChunks = new HashSet<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage;
    private final DamageSources damageSources;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, List<BlockState> layers, Path dataDir) {
        super(dimension);
        this.server = server;
        this.layers = layers;
        dataStorage = new DimensionDataStorage(dataDir);
        damageSources = new DamageSources(server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public DamageSources damageSources() { return damageSources; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public boolean isClientSide() { return false; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public long getGameTime() { return server.getGameTime(); }

    public long getOverworldClockTime() { return server.getDayTime(); }
    public int getMinY() { return MIN_Y; }
    public int getMaxY() { return MAX_Y; }

    // ---- blocks ----

    private BlockState base(int y) {
        return y >= MIN_Y && y - MIN_Y < layers.size() ? layers.get(y - MIN_Y) : Blocks.AIR.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : base(pos.getY());
    }

    /** Sets the block; flags only matter to rendering and neighbours, which are not modelled. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Returns true even when the state is unchanged, while Minecraft returns false then.
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) return false;
        pos = pos.immutable();
        blocks.put(pos, state);
        blockEntities.remove(pos);
        if (state.getBlock().hasBlockEntity()) blockEntities.put(pos, new BlockEntity(pos, state));
        if (!state.isAir()) columnTops.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Breaks the block (drops are not modelled); false when it was air. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        if (getBlockState(pos).isAir()) return false;
        return removeBlock(pos, false);
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** A block event such as a bell ring: only logged. */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        server.log("[block event] " + block + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** The y above the highest non-air block at or below fromY in this column, or MIN_Y. */
    private int surface(int x, int z, int fromY) {
        Integer top = columnTops.get(column(x, z));
        int y = Math.min(fromY, Math.max(top == null ? MIN_Y : top, MIN_Y + layers.size() - 1));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (; y >= MIN_Y; y--) if (!getBlockState(p.set(x, y, z)).isAir()) return y + 1;
        return MIN_Y;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts, unlike Minecraft's per-type
        // heightmaps.
        return surface(x, z, MAX_Y);
    }

    /** The ground an entity at this point stands on or falls to. */
    public double groundBelow(double x, double y, double z) {
        return surface((int) Math.floor(x), (int) Math.floor(z), (int) Math.floor(y));
    }

    /** The first non-air block along the ray, with the face it was entered through. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.from(), d = ctx.to().subtract(from);
        // Samples every 0.05 blocks and treats each non-air block as a full cube, ignoring the
        // context's block and fluid modes, so a ray grazing a corner can pass through; Minecraft
        // walks every block and uses shapes.
        int steps = (int) Math.ceil(d.length() / 0.05);
        BlockPos prev = BlockPos.containing(from);
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.add(d.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(prev)) continue;
            if (!getBlockState(pos).isAir()) return new BlockHitResult(at, face(prev, pos), pos, false);
            prev = pos;
        }
        // A miss always reports UP, while Minecraft gives the face nearest the reversed ray.
        return new BlockHitResult(ctx.to(), Direction.UP, BlockPos.containing(ctx.to()), true);
    }

    private static Direction face(BlockPos from, BlockPos into) {
        if (from.getY() > into.getY()) return Direction.UP;
        if (from.getY() < into.getY()) return Direction.DOWN;
        if (from.getX() != into.getX()) return from.getX() > into.getX() ? Direction.EAST : Direction.WEST;
        return from.getZ() > into.getZ() ? Direction.SOUTH : Direction.NORTH;
    }

    public boolean clearPath(Vec3 a, Vec3 b) {
        return clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).getType() == HitResult.Type.MISS;
    }

    /** Explosions are logged; their block and entity damage is not modelled. */
    public void explode(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        server.log(String.format(java.util.Locale.ROOT, "[explosion] %.1f %.1f %.1f power %.1f %s", x, y, z, power, interaction));
    }

    // ---- chunks ----

    /** Loads the chunk: it stays loaded. */
    public ChunkPos getChunk(int x, int z) {
        ChunkPos c = new ChunkPos(x, z);
        requestedChunks.add(c);
        return c;
    }

    /** Loaded: requested, ticketed, or within view distance of a player here. */
    public boolean isLoaded(BlockPos pos) {
        ChunkPos c = ChunkPos.containing(pos);
        if (requestedChunks.contains(c) || chunkSource.hasTicket(c)) return true;
        for (ServerPlayer p : players()) {
            ChunkPos pc = ChunkPos.containing(p.blockPosition());
            if (Math.abs(pc.x() - c.x()) <= VIEW_CHUNKS && Math.abs(pc.z() - c.z()) <= VIEW_CHUNKS) return true;
        }
        return false;
    }

    /** Entities load with their chunk at once here. */
    public void waitForEntities(ChunkPos chunk, int radius) {
        getChunk(chunk.x(), chunk.z());
    }

    public boolean areEntitiesLoaded(long chunk) {
        // Always true, while Minecraft says false until the chunk's entities have loaded.
        return true;
    }

    // ---- entities ----

    /** Adds the entity and fires ENTITY_LOAD; false when its UUID is already in this level. */
    public boolean addFreshEntity(Entity e) {
        if (byUuid.containsKey(e.getUUID())) return false;
        e.setLevel(this);
        entities.add(e);
        byUuid.put(e.getUUID(), e);
        if (e instanceof ServerPlayer p) players.add(p);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, this);
        return true;
    }

    /** Takes the entity from its old level into this one (a teleport across levels). */
    public void moveIn(Entity e) {
        if (e.level() instanceof ServerLevel old) old.removeEntity(e);
        addFreshEntity(e);
    }

    /**
     * Fires no ENTITY_UNLOAD, unlike Minecraft when an entity leaves a level.
     */
    public void removeEntity(Entity e) {
        entities.remove(e);
        byUuid.remove(e.getUUID(), e);
        players.remove(e);
    }

    public Entity getEntity(UUID id) { return byUuid.get(id); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }
    public List<Entity> getAllEntitiesList() { return new ArrayList<>(entities); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!type.isInstance(e) || e.isRemoved()) continue;
            T t = type.cast(e);
            if (touches(e, box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    private static boolean touches(Entity e, AABB box) {
        AABB b = e.getBoundingBox();
        // Inclusive bounds, so boxes that only touch count; Minecraft's AABB test is strict.
        return b.minX <= box.maxX && b.maxX >= box.minX && b.minY <= box.maxY && b.maxY >= box.minY
                && b.minZ <= box.maxZ && b.maxZ >= box.minZ;
    }

    public List<ServerPlayer> players() {
        return new ArrayList<>(players);
    }

    /** Ticks every entity that is still here. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved() && e.level() == this) e.tick();
    }

    public int entityCount() {
        return entities.size();
    }
}
