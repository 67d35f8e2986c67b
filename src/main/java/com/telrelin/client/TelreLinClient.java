/*
 * Client entry point that routes server messages to the explosion, effect and flash code and draws
 * full-screen overlays. The particle provider registrations only capture sprite sets into static
 * fields that NukeFx and Fx read later. The flash receiver stores a start time and strength that
 * the flash HUD element reads every frame. Disconnect resets those fields along with the session
 * state of the effect classes, and a tick hook drives ClientEffects at the end of each client
 * tick.
 */
package com.telrelin.client;

import com.telrelin.TelreLin;
import com.telrelin.FlashPayload;
import com.telrelin.FxPayload;
import com.telrelin.NukeFxPayload;
import com.telrelin.client.fx.ClientEffects;
import com.telrelin.client.fx.Cutscene;
import com.telrelin.client.fx.Fx;
import com.telrelin.client.fx.FxEffects;
import com.telrelin.client.fx.Tornado;
import com.telrelin.client.fx.WormholeScene;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public class TelreLinClient implements ClientModInitializer {

    public void onInitializeClient() {
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // Reset on disconnect so no effect or overlay from the last session carries into the
            // next one.
            ClientEffects.resetSession();
            Tornado.resetSession();
            Cutscene.resetSession();
            WormholeScene.resetSession();
            flashStart = 0;
            flashStrength = 0f;
            domainFade = 0f;
        });
        // Поставщик здесь — заглушка, чтобы реестр знал эти типы; наборы спрайтов
        // запоминаются для частиц, которые клиент создаёт сам (NukeParticle, Fx).
        ParticleProviderRegistry.getInstance().register(TelreLin.NUKE_GLOW, s -> {
            NukeFx.glow = s;
            Fx.glowSet = s;
            return new NoProvider();
        });
        ParticleProviderRegistry.getInstance().register(TelreLin.NUKE_HALO, s -> {
            NukeFx.halo = s;
            Fx.haloSet = s;
            return new NoProvider();
        });
        ParticleProviderRegistry.getInstance().register(TelreLin.NUKE_PUFF, s -> {
            NukeFx.puff = s;
            Fx.puffSet = s;
            return new NoProvider();
        });
        ParticleProviderRegistry.getInstance().register(TelreLin.AURORA_RAY, s -> {
            Fx.raySet = s;
            return new NoProvider();
        });

        ClientPlayNetworking.registerGlobalReceiver(NukeFxPayload.TYPE,
                (payload, ctx) -> NukeFx.spawn(payload.x(), payload.y(), payload.z(), payload.seed()));
        ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE,
                (payload, ctx) -> FxEffects.play(payload.kind(), payload.x(), payload.y(), payload.z(),
                        payload.seed(), payload.extra()));
        ClientPlayNetworking.registerGlobalReceiver(FlashPayload.TYPE, (payload, ctx) -> {
            flashStart = System.currentTimeMillis();
            // Capped at 1 so the overlay alpha below stays within 255; the start time is
            // wall-clock milliseconds.
            flashStrength = Math.min(1f, payload.strength());
            // тряска экрана по силе вспышки
            ClientEffects.shake(flashStrength);
        });
        // вспышка — последним HUD-элементом, поверх остальных
        HudElementRegistry.addLast(TelreLin.id("nuke_flash"), (graphics, tickCounter) -> {
            // тинт домена — затемнение всего экрана
            float target = ClientEffects.domainTint();
            // Runs once per HUD render and closes 5% of the gap each time; from 0 toward a target
            // of 1 this gives 0.05, then 0.0975, and so on.
            domainFade += (target - domainFade) * 0.05f; // плавно, чтобы не «мигало» между тиками
            if (domainFade > 0.01f) {
                // A fade of 1 maps to alpha 110 of 255, over the fixed dark RGB 0x12, 0x05, 0x1E.
                int domainAlpha = (int) (domainFade * 110);
                graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                        (domainAlpha << 24) | (0x12 << 16) | (0x05 << 8) | 0x1E);
            }

            // The domain tint is handled above this return, so it keeps easing even when there is
            // no flash.
            if (flashStrength <= 0f) return;
            // Fraction of the 2600 ms flash that has elapsed.
            float t = (System.currentTimeMillis() - flashStart) / FLASH_MS;
            if (t >= 1f) {
                // Zeroing the strength makes later frames return early.
                flashStrength = 0f;
                return;
            }
            // короткая яркая вспышка, быстро гаснет
            float a = flashStrength * (t < 0.06f ? 1f : (float) Math.pow(1f - (t - 0.06f) / 0.94f, 2.2));
            // Full strength for the first 6% (156 ms), then a (1 − s)^2.2 falloff; at t = 0.53 the
            // result is about 0.22 of the strength.
            int alpha = Math.max(0, Math.min(255, (int) (a * 255)));
            // цвет: чисто-белый в момент взрыва → тёплый → чуть жёлтый
            int r = 255;
            // Green falls to 185 and blue to 65 by t ≈ 0.67 (about 1.7 s), then both hold.
            int g = (int) (255 - 70 * Math.min(1f, t * 1.5f));
            int b = (int) (255 - 190 * Math.min(1f, t * 1.5f));
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | (r << 16) | (g << 8) | b);
        });

        // HUD-слои сцен
        HudElementRegistry.addLast(TelreLin.id("cutscene"), Cutscene::render);
        HudElementRegistry.addLast(TelreLin.id("wormhole"), WormholeScene::render);

        // тиковый эмиттер эффектов
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientEffects.tick(client));
    }

    private static long flashStart = 0;
    private static float flashStrength = 0f;
    private static float domainFade = 0f;
    /**
     * A float, so the division above gives a fractional t.
     */
    private static final float FLASH_MS = 2600f;

    // заглушка-поставщик: частицы взрыва и Fx добавляются напрямую через ParticleEngine.add
    private static final class NoProvider implements ParticleProvider<SimpleParticleType> {
        @Override
        public net.minecraft.client.particle.Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                                    double x, double y, double z, double vx, double vy, double vz, RandomSource random) {
            // Returns no particle; these types are only ever built by code that creates its
            // particles itself.
            return null;
        }
    }
}
