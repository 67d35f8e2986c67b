// Stand-in for the host class net.minecraft.network.codec.StreamCodec.
package net.minecraft.network.codec;

import java.util.function.Function;

/** Writes values of V to a buffer of type B and reads them back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /** A codec for O that goes through this codec's V. */
    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            @Override public O decode(B buffer) { return to.apply(self.decode(buffer)); }
            @Override public void encode(B buffer, O value) { self.encode(buffer, from.apply(value)); }
        };
    }

    /** This codec used on a more specific buffer type; it only uses what every B has. */
    @SuppressWarnings("unchecked")
    default <S extends B> StreamCodec<S, V> cast() {
        return (StreamCodec<S, V>) this;
    }
}
