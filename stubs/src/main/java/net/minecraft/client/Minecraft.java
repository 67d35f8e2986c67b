// Stand-in for the host class net.minecraft.client.Minecraft.
package net.minecraft.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stand-in client. The launcher connects it to one server player and calls {@link #tick()}
 * after every server tick; nothing is rendered, only counted and recorded.
 */
public class Minecraft {
    /** GUI size in scaled pixels (854 x 480 at GUI scale 2). */
    private static final int GUI_W = 427, GUI_H = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Font font = new Font();

    private final Camera camera = new Camera();
    private ClientPacketListener connection;
    private int payloadsReceived;
    private final Map<Identifier, Integer> receivedByType = new HashMap<>();
    private List<CustomPacketPayload> lastDelivered = List.of();
    private QuadParticleRenderState lastQuads = new QuadParticleRenderState();
    private List<GuiGraphicsExtractor.Draw> lastHud = List.of();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The stand-in client has no pause menu. */
    public boolean isPaused() {
        // The real client returns true while a single-player game is paused.
        return false;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins as the given server player: a fresh client level and local player mirroring it. */
    public void connect(ServerPlayer serverPlayer) {
        connection = new ClientPacketListener(serverPlayer);
        payloadsReceived = 0;
        receivedByType.clear();
        lastDelivered = List.of();
        level = null;
        mirror(serverPlayer);
    }

    /**
     * One client tick: mirror the server player, hand queued payloads to their receivers, tick
     * particles, fire END_CLIENT_TICK, give the local player's velocity back to the server player, then
     * extract one frame (particle quads and HUD draws).
     */
    public void tick() {
        if (connection == null) return;
        ServerPlayer sp = connection.serverPlayer();
        mirror(sp);

        lastDelivered = connection.drain();
        for (CustomPacketPayload payload : lastDelivered) {
            payloadsReceived++;
            receivedByType.merge(payload.type().id(), 1, Integer::sum);
            ClientPlayNetworking.deliver(payload, this);
        }

        particleEngine.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // The client owns its player's motion: a velocity set here moves the server player on its next tick.
        sp.setDeltaMovement(player.getDeltaMovement());

        camera.setup(player.getEyePosition(), player.getYRot(), player.getXRot());
        lastQuads = new QuadParticleRenderState();
        // The partial tick is always 1 here, so quads sit at this tick's positions; the real
        // renderer interpolates between ticks every frame.
        particleEngine.extract(lastQuads, camera, 1f);

        GuiGraphicsExtractor g = new GuiGraphicsExtractor(GUI_W, GUI_H);
        DeltaTracker delta = new DeltaTracker();
        HudElementRegistry.elements().forEach((id, element) -> {
            g.beginElement(id);
            element.render(g, delta);
        });
        lastHud = List.copyOf(g.draws());
    }

    /** Leaves: fires DISCONNECT, then drops the connection, level, player and particles. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        level = null;
        player = null;
        particleEngine.clear();
        lastQuads = new QuadParticleRenderState();
        lastHud = List.of();
    }

    /** One line for the launcher's status. */
    public String status() {
        if (connection == null) return "client: not connected";
        return "client: " + payloadsReceived + " payloads received, " + particleEngine.liveCount()
                + " particles (" + lastQuads.quadCount() + " quads), " + lastHud.size() + " HUD draws";
    }

    public int payloadsReceived() {
        return payloadsReceived;
    }

    /** Payloads of one type received since connecting. */
    public int payloadsReceived(Identifier type) {
        return receivedByType.getOrDefault(type, 0);
    }

    /** The payloads handed to receivers on the last tick, in arrival order. */
    public List<CustomPacketPayload> lastDelivered() {
        return lastDelivered;
    }

    public int liveParticles() {
        return particleEngine.liveCount();
    }

    /** The particle quads extracted in the last frame. */
    public QuadParticleRenderState lastQuads() {
        return lastQuads;
    }

    /** What the HUD elements drew in the last frame. */
    public List<GuiGraphicsExtractor.Draw> lastHudDraws() {
        return lastHud;
    }

    /** Copies the server player into the local player; another server level means a new level and player. */
    private void mirror(ServerPlayer sp) {
        if (level == null || level.source() != sp.level()) {
            level = new ClientLevel(sp.level());
            player = new LocalPlayer(level);
        }
        player.copyFrom(sp);
    }
}
