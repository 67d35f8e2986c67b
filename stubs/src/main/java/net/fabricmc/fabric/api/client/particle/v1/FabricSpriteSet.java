// Stand-in for the host class net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The sprites a particle type's definition lists, in its order. */
public class FabricSpriteSet {
    private final List<TextureAtlasSprite> sprites;

    public FabricSpriteSet(List<TextureAtlasSprite> sprites) {
        this.sprites = List.copyOf(sprites);
    }

    public List<TextureAtlasSprite> getSprites() {
        return sprites;
    }
}
