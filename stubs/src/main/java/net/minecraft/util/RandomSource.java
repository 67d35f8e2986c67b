// Stand-in for the host class net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

/** A seeded random source. */
public class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public static RandomSource create() {
        // Seeded from System.nanoTime here; Minecraft's create() uses its own unique-seed
        // generator.
        return new RandomSource(System.nanoTime());
    }

    public int nextInt(int bound) { return random.nextInt(bound); }
    public int nextInt(int origin, int bound) { return random.nextInt(origin, bound); }
    public long nextLong() { return random.nextLong(); }
    public float nextFloat() { return random.nextFloat(); }
    public double nextDouble() { return random.nextDouble(); }
    public boolean nextBoolean() { return random.nextBoolean(); }
    public double nextGaussian() { return random.nextGaussian(); }
}
