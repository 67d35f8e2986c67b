package com.telrelin.alien;

import com.telrelin.airraid.Cmd;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;

/**
 * A vertical beam built from block_display boxes. Each of three concentric
 * layers approximates a cylinder with boxes whose corners lie on the layer's
 * circle, in two sets rotated 45° apart, so the beam reads as round from any
 * angle.
 */
public final class BeamColumn {
    private static int nextId = 1;

    // Block, radius and base box count per layer: white core, then two light-blue sheaths.
    private static final Object[][] LAYERS = {
            {"minecraft:snow_block", 2.4, 6},
            {"minecraft:light_blue_stained_glass", 3.9, 4},
            {"minecraft:light_blue_stained_glass", 5.8, 4}, // outer sheath
    };

    private final ServerLevel level;
    private final String tag;
    private final double x, z, botY, len, k;
    private final int[] count; // boxes per rotation set in each layer

    public BeamColumn(ServerLevel level, double x, double botY, double topY, double z) {
        this(level, x, botY, topY, z, 1.0);
    }

    /** {@code k} scales the beam's width; 3 and up adds more boxes per layer. */
    public BeamColumn(ServerLevel level, double x, double botY, double topY, double z, double k) {
        this.level = level;
        this.k = k;
        this.tag = "chaos_beam_" + nextId++;
        this.x = x;
        this.z = z;
        this.botY = botY;
        this.len = topY - botY;
        this.count = new int[LAYERS.length];
        // Each layer gets 2 extra boxes, or 4 when k is 3 or more; the core at k=1 gets 8 per set,
        // so 16 boxes in total.
        for (int g = 0; g < LAYERS.length; g++) count[g] = (int) LAYERS[g][2] + (k >= 3 ? 4 : 2);
        for (int g = 0; g < LAYERS.length; g++) {
            for (int j = 0; j < 2 * count[g]; j++) {
                // Boxes are summoned flat (height 0.05) and only reach full length when fire()
                // interpolates them.
                Cmd.run(level, "summon minecraft:block_display %.2f %.2f %.2f "
                        + "{Tags:[\"chaos_part\",\"%s\",\"%s_%d_%d\"],view_range:%.1ff,"
                        + "width:%.1ff,height:%.1ff,brightness:{sky:15,block:15},"
                        + "block_state:{Name:\"%s\"},transformation:%s}",
                        x, botY, z, tag, tag, g, j, 10.0 * Math.max(1.0, k / 4.0), 14.0 * k, len, LAYERS[g][0],
                        shape(g, j, count[g], k, len, 0.05));
            }
        }
    }

    /**
     * Transformation of box {@code j} in layer {@code g}: the layer radius is
     * scaled by {@code widen}, and the box rises {@code height} from {@code bottom}.
     */
    private static String shape(int g, int j, int count, double widen, double bottom, double height) {
        double r = (double) LAYERS[g][1] * widen;
        // The first count indices are the unrotated set and the rest are the 45° set.
        int set = j / count;
        int i = j % count;
        // t samples the first quadrant at segment midpoints; a box of width 2r·cos t and depth
        // 2r·sin t has its corners on the circle of radius r.
        double t = ((i + 0.5) / count) * Math.PI / 2;
        // The 0.001 floor keeps scales nonzero, which would otherwise degenerate the display
        // transform.
        double w = Math.max(0.001, r * Math.cos(t) * 2);
        double d = Math.max(0.001, r * Math.sin(t) * 2);
        double a = (set == 0) ? 0 : Math.PI / 4;
        double cx = w / 2, cz = d / 2;
        double rx = cx * Math.cos(a) + cz * Math.sin(a);
        // The box's half-extent vector is rotated about Y by a, then negated as the translation so
        // the box stays centred on the axis.
        double rz = -cx * Math.sin(a) + cz * Math.cos(a);
        return String.format(Locale.ROOT, "{left_rotation:[0f,%.5ff,0f,%.5ff],right_rotation:[0f,0f,0f,1f],"
                        + "translation:[%.3ff,%.3ff,%.3ff],scale:[%.3ff,%.3ff,%.3ff]}",
                Math.sin(a / 2), Math.cos(a / 2), -rx, bottom, -rz, w, Math.max(0.001, height), d);
    }

    private void animate(double widen, double bottom, double height, int ticks) {
        for (int g = 0; g < LAYERS.length; g++) {
            for (int j = 0; j < 2 * count[g]; j++) {
                // Each box has its own tag of the form layer_index, so a single entity is matched
                // without shared state.
                Cmd.run(level, "data merge entity @e[tag=%s_%d_%d,limit=1] "
                        + "{start_interpolation:0,interpolation_duration:%d,transformation:%s}",
                        tag, g, j, ticks, shape(g, j, count[g], widen * k, bottom, height));
            }
        }
    }

    /** Grows the beam to its full length over 5 ticks. */
    public void fire() { animate(1.0, 0, len, 5); }

    /**
     * Every 6 ticks after the first 6, alternates the width between full and 86%
     * (t = ticks since firing).
     */
    public void pulse(int t) {
        // At t=12, 24, … the width is full, and at 18, 30, … it is 86%, each change easing over 6
        // ticks.
        if (t > 6 && t % 6 == 0) animate(((t / 6) % 2 == 0) ? 1.0 : 0.86, 0, len, 6);
    }

    /** Fades to a thin residual line over 10 ticks. */
    public void fade() { animate(0.02, 0, len, 10); }

    /**
     * Removes every part by the beam's shared tag.
     */
    public void remove() { Cmd.run(level, "kill @e[tag=%s]", tag); }
}
