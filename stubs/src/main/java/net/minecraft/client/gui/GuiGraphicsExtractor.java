// Stand-in for the host class net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records what one HUD frame draws instead of drawing it. Each record carries the HUD element
 * that drew it and its screen-space bounds (the corners taken through the current pose).
 */
public class GuiGraphicsExtractor {
    /** One recorded draw. {@code what} is the texture id for a blit, the text for text, "" for a fill. */
    public record Draw(Identifier element, String kind, int x0, int y0, int x1, int y1, int color, String what) {
    }

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Draw> draws = new ArrayList<>();
    private Identifier element;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Names the HUD element whose draws follow, and starts it with a clean pose. */
    public void beginElement(Identifier id) {
        element = id;
        pose.clear();
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", x0, y0, x1, y1, color, "");
    }

    /** Draws a w x h region of a texW x texH texture, from (u, v), at (x, y). */
    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int texW, int texH, int color) {
        // The pipeline, UVs and texture size are ignored; only the target rectangle is recorded.
        record("blit", x, y, x + w, y + h, color, texture.toString());
    }

    /** Text centred on x, with its top at y. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        int x0 = x - font.width(text) / 2;
        record("text", x0, y, x0 + font.width(text), y + font.lineHeight, color, text);
    }

    public List<Draw> draws() {
        return draws;
    }

    private void record(String kind, float x0, float y0, float x1, float y1, int color, String what) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Vector2f c = new Vector2f();
        for (int i = 0; i < 4; i++) {
            pose.transformPosition(i % 2 == 0 ? x0 : x1, i < 2 ? y0 : y1, c);
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
        }
        draws.add(new Draw(element, kind, Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY), color, what));
    }
}
