// Stand-in for the host class net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour and italic flag of a text; other formats are kept as the last one applied. */
public record Style(ChatFormatting color, Boolean italic) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(ChatFormatting c) {
        return new Style(c, italic);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, value);
    }

    Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.ITALIC ? withItalic(true) : withColor(format);
    }
}
