// Stand-in for the host class net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The HUD layers in drawing order (first drawn first, so later ones lie on top). */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer on top of all others; an id added again keeps its place and takes the new element. */
    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Stand-in: the layers in drawing order. */
    public static Map<Identifier, HudElement> elements() {
        return Collections.unmodifiableMap(ELEMENTS);
    }
}
