// Stand-in for the host class net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

/** The GUI font's metrics: a fixed advance per character, as the default glyphs mostly have. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Formatting codes are counted too, which the real font skips.
        return text.length() * 6;
    }
}
