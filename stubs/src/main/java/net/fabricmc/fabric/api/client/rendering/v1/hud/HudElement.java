// Stand-in for the host class net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One HUD layer, drawn once per frame. */
@FunctionalInterface
public interface HudElement {
    void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
}
