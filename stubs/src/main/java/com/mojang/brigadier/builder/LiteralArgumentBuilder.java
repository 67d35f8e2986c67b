// Stand-in for the host class com.mojang.brigadier.builder.LiteralArgumentBuilder.
package com.mojang.brigadier.builder;

import java.util.Map;

/** A node matched by one fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /** The dispatcher only reaches a literal whose word matched, so there is nothing to store. */
    @Override
    public void parse(String word, Map<String, Object> parsed) {
    }
}
