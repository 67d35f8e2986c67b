// Stand-in for the host class com.mojang.serialization.codecs.RecordCodecBuilder.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/**
 * One field of a record type O: how to write it (read from O by the getter) and read it back.
 * {@code create(i -> i.group(f1, f2, f3, f4).apply(i, constructor))} combines fields into a codec
 * for a JSON object.
 */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private void write(O value, JsonObject out) {
        field.encode(getter.apply(value), out);
    }

    private F read(JsonObject in) {
        return field.decode(in);
    }

    /** Collects the fields of one record type. */
    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Only four fields here; DataFixerUpper can group one to sixteen.
         */
        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                                          RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    /** Four fields, waiting for the constructor that builds O from them. */
    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                                        RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        public Codec<O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> constructor) {
            return new MapCodec<O>() {
                @Override public void encode(O value, JsonObject out) {
                    f1.write(value, out);
                    f2.write(value, out);
                    f3.write(value, out);
                    f4.write(value, out);
                }

                @Override public O decode(JsonObject in) {
                    return constructor.apply(f1.read(in), f2.read(in), f3.read(in), f4.read(in));
                }
            }.codec();
        }
    }

    @FunctionalInterface
    public interface Function4<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }
}
