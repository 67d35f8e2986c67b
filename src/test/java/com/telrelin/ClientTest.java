/*
 * Sends effect payloads from the server to the player and checks the client's reaction after a
 * tick: particle counts, HUD draw records, cutscene flags and the decoded payload itself. The
 * particle helper measures the change over one tick, so each check only needs the count to rise.
 * The last test closes the session and expects the client state to be cleared.
 */
package com.telrelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telrelin.airraid.NukeExplosion;
import com.telrelin.client.fx.Cutscene;
import com.telrelin.client.fx.Fx;
import com.telrelin.client.fx.WormholeScene;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;

/** Payloads reach the client through their codecs and change what the player sees. */
class ClientTest {

    private static int particlesAfter(Game g, String kind, String extra) {
        // Takes the particle count before the send, so particles already alive do not count.
        int before = Minecraft.getInstance().liveParticles();
        // Every probe uses the same origin 3, 66, 3 and seed 42; only the kind and its extra
        // string change.
        ServerPlayNetworking.send(g.player(), new FxPayload(kind, 3, 66, 3, 42L, extra));
        g.ticks(1);
        return Minecraft.getInstance().liveParticles() - before;
    }

    @Test
    void nukeSpawnsTheCloudAndTheFlashFillsTheScreen() {
        try (Game g = new Game()) {
            // One tick of the explosion is enough to send the nuke payload.
            new NukeExplosion(g.level(), 30, 64, 30).tick();
            g.ticks(1);
            Minecraft mc = Minecraft.getInstance();
            // Exactly one nuke payload has arrived, decoded by its own codec.
            assertEquals(1, mc.payloadsReceived(NukeFxPayload.TYPE.id()));
            assertTrue(mc.liveParticles() > 0);
            // The flash is a fill draw from 0,0 to 427,240, covering the whole HUD area.
            assertTrue(mc.lastHudDraws().stream().anyMatch(d -> d.element().getPath().equals("nuke_flash")
                    && d.kind().equals("fill") && d.x0() == 0 && d.y0() == 0 && d.x1() == 427 && d.y1() == 240));
        }
    }

    @Test
    void effectKindsChangeClientState() {
        try (Game g = new Game()) {
            assertTrue(particlesAfter(g, "laser", "10,70,10") > 0);
            assertTrue(particlesAfter(g, "blackhole", "200") > 0);
            assertTrue(particlesAfter(g, "tornado", "7,1") > 0);
            // The push extra is three comma-separated numbers with a Y of 1.5.
            ServerPlayNetworking.send(g.player(), new FxPayload("push", 0, 0, 0, 1L, "0.000,1.500,0.000"));
            g.ticks(2);
            // Two ticks later the player has risen above 64.5 from his start on the ground.
            assertTrue(g.player().getY() > 64.5);
            ServerPlayNetworking.send(g.player(), new FxPayload("cannon", 0, 0, 0, 1L, "270"));
            ServerPlayNetworking.send(g.player(), new FxPayload("wormhole", 0, 0, 0, 1L, "180"));
            g.ticks(1);
            // Both scenes play at once and both draw on the HUD.
            assertTrue(Cutscene.playing());
            assertTrue(WormholeScene.playing());
            var hud = Minecraft.getInstance().lastHudDraws();
            assertTrue(hud.stream().anyMatch(d -> d.element().getPath().equals("cutscene") && d.kind().equals("blit")));
            assertTrue(hud.stream().anyMatch(d -> d.element().getPath().equals("wormhole")));
        }
    }

    @Test
    void payloadSurvivesItsCodecWithEmptyAndCommaFields() {
        try (Game g = new Game()) {
            // Fractional and negative coordinates, a negative seed and an empty extra all have to
            // survive encoding.
            FxPayload sent = new FxPayload("ring", 1.5, -2.25, 3.125, -7L, "");
            ServerPlayNetworking.send(g.player(), sent);
            ServerPlayNetworking.send(g.player(), new FxPayload("ring", 0, 0, 0, 1L, "4,5,6"));
            g.ticks(1);
            var got = Minecraft.getInstance().lastDelivered();
            // Delivered payloads keep send order, so index 0 is the first payload, compared field
            // by field.
            assertEquals(sent, got.get(0));
            assertEquals("4,5,6", ((FxPayload) got.get(1)).extra());
        }
    }

    @Test
    void disconnectClearsClientState() {
        // Not try-with-resources, because the client is checked after close.
        Game g = new Game();
        ServerPlayNetworking.send(g.player(), new FxPayload("wormhole", 0, 0, 0, 1L, "180"));
        g.ticks(1);
        g.close();
        assertFalse(WormholeScene.playing());
        assertFalse(Fx.ready());
        assertEquals(0, Minecraft.getInstance().liveParticles());
    }
}
