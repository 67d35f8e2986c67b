// Stand-in for the host class com.mojang.serialization.Codec.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;
import java.util.function.Predicate;

/** Turns values of A into JSON and back; decoding malformed JSON throws IllegalArgumentException. */
public interface Codec<A> {
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::isBoolean, JsonElement::getAsBoolean, JsonPrimitive::new);
    /**
     * Stricter than DataFixerUpper, whose INT and LONG take any JSON number and truncate a
     * fraction instead of failing.
     */
    Codec<Integer> INT = primitive("int", p -> isWhole(p, Integer.MIN_VALUE, Integer.MAX_VALUE),
            JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Long> LONG = primitive("long", p -> isWhole(p, Long.MIN_VALUE, Long.MAX_VALUE),
            JsonElement::getAsLong, JsonPrimitive::new);

    JsonElement encode(A value);

    A decode(JsonElement json);

    /** A codec for B that converts through this codec's A. */
    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public JsonElement encode(B value) { return self.encode(from.apply(value)); }
            @Override public B decode(JsonElement json) { return to.apply(self.decode(json)); }
        };
    }

    /** A field of a JSON object holding this codec's value; a missing field decodes to the default. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec.OptionalField<>(name, this, defaultValue);
    }

    private static <A> Codec<A> primitive(String kind, Predicate<JsonPrimitive> valid,
                                          Function<JsonPrimitive, A> read, Function<A, JsonPrimitive> write) {
        return new Codec<>() {
            @Override public JsonElement encode(A value) { return write.apply(value); }
            @Override public A decode(JsonElement json) {
                if (json instanceof JsonPrimitive p && valid.test(p)) return read.apply(p);
                throw new IllegalArgumentException("Expected " + kind + ", found " + json);
            }
        };
    }

    /** A JSON number with no fraction that fits in [min, max]. */
    private static boolean isWhole(JsonPrimitive p, long min, long max) {
        if (!p.isNumber()) return false;
        try {
            long value = p.getAsBigDecimal().longValueExact();
            return value >= min && value <= max;
        } catch (ArithmeticException e) {
            return false;
        }
    }
}
