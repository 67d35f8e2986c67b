// Stand-in for the host class net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry.
package net.fabricmc.fabric.api.client.particle.v1;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Particle providers by type. Registering one loads the type's sprite set at once from
 * {@code assets/<namespace>/particles/<path>.json} on the class path (the game does this when it
 * loads resources) and hands it to the factory.
 */
public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private ParticleProviderRegistry() {
    }

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T> {
        ParticleProvider<T> create(FabricSpriteSet sprites);
    }

    /** The type must already be in {@code BuiltInRegistries.PARTICLE_TYPE}, which names its definition file. */
    public <T> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) throw new IllegalStateException("particle type not registered: " + type);
        // Nothing in the stand-in spawns particles through a provider, so the one made is not kept.
        factory.create(loadSprites(id));
    }

    /** Reads {"textures": ["ns:name", ...]} into sprites named by those ids. */
    private static FabricSpriteSet loadSprites(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        try (InputStream in = ParticleProviderRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing particle definition " + path);
            List<TextureAtlasSprite> sprites = new ArrayList<>();
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textures")) {
                sprites.add(new TextureAtlasSprite(Identifier.parse(e.getAsString())));
            }
            if (sprites.isEmpty()) throw new IllegalStateException("no textures in " + path);
            return new FabricSpriteSet(sprites);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
