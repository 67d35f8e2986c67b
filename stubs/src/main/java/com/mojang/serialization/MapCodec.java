// Stand-in for the host class com.mojang.serialization.MapCodec.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** Reads and writes a value as entries of a JSON object. */
public abstract class MapCodec<A> {
    public abstract void encode(A value, JsonObject out);

    public abstract A decode(JsonObject in);

    /** A codec for a whole JSON object holding these entries. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public JsonElement encode(A value) {
                JsonObject out = new JsonObject();
                self.encode(value, out);
                return out;
            }

            @Override public A decode(JsonElement json) {
                if (!(json instanceof JsonObject object)) throw new IllegalArgumentException("Not an object: " + json);
                return self.decode(object);
            }
        };
    }

    /** This entry as one field of a record of type O, read from the record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /** The field {@code name}; a missing field decodes to the default, a present one must be valid. */
    static final class OptionalField<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;
        private final A defaultValue;

        OptionalField(String name, Codec<A> codec, A defaultValue) {
            this.name = name;
            this.codec = codec;
            this.defaultValue = defaultValue;
        }

        @Override public void encode(A value, JsonObject out) {
            // Always writes the field; DataFixerUpper leaves it out when the value equals the
            // default.
            out.add(name, codec.encode(value));
        }

        @Override public A decode(JsonObject in) {
            JsonElement json = in.get(name);
            if (json == null || json.isJsonNull()) return defaultValue;
            try {
                return codec.decode(json);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Field '" + name + "': " + e.getMessage(), e);
            }
        }
    }
}
