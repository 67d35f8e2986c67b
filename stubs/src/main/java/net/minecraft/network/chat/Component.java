// Stand-in for the host class net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import com.mojang.brigadier.Message;

import net.minecraft.ChatFormatting;

/** A chat text with a style. */
public final class Component implements Message {
    private final String text;
    private final Style style;

    private Component(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static Component literal(String text) {
        return new Component(text, Style.EMPTY);
    }

    public Component withStyle(ChatFormatting format) {
        return new Component(text, style.applyFormat(format));
    }

    public Component withStyle(UnaryOperator<Style> change) {
        return new Component(text, change.apply(style));
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * The text alone is returned; Minecraft's component prints its contents and style instead.
     */
    @Override
    public String toString() {
        return text;
    }
}
