// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A named texture that fills its own whole (stand-in) atlas, so UVs map 0..1 onto 0..1. */
public class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    /** Atlas U at the given fraction (0..1) across the sprite. */
    public float getU(float fraction) {
        return fraction;
    }

    /** Atlas V at the given fraction (0..1) down the sprite. */
    public float getV(float fraction) {
        return fraction;
    }
}
