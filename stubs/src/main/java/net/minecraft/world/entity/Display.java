// Stand-in for the host class net.minecraft.world.entity.Display.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.world.level.Level;

/** A display entity: a model part with a transformation and its interpolation times. */
public class Display extends Entity {
    private Transformation transformation = Transformation.identity();
    private int interpolationDuration, interpolationDelay, posRotInterpolationDuration;

    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setTransformation(Transformation t) { transformation = t; }
    public void setTransformationInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setTransformationInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setPosRotInterpolationDuration(int ticks) { posRotInterpolationDuration = ticks; }

    /** A display showing a block. */
    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
