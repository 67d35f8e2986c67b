/*
 * Spawns multi-part models built from block_display entities, then moves and removes them. Each
 * model is an immutable list of Part boxes, and four such lists are held as constants. A caller
 * passes one list to summon with a world position, facing, optional pitch, scale, tag and glow
 * flag. summon computes one cull box for the whole list, then issues one summon command per part,
 * with every part sharing the same entity position. The tag string is the only link between a
 * model's parts and the later move and remove calls, so callers must pass the same tag and keep it
 * distinct for each model. Apart from those constant lists the class keeps no state, so calls
 * depend on one another only through the tags on the spawned entities.
 */
package com.telrelin.airraid;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;

/**
 * Assembles weapon models out of block_display parts. Every model is a list of
 * boxes (block + position + size + yaw) summoned relative to a facing yaw.
 *
 * Sizes are per-axis scale factors applied to a 1x1x1 block display, so the
 * specs below read like a drawing: x = span, y = height, z = depth.
 */
public final class DisplayModels {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private DisplayModels() {}

    /** One box: block, center offset (model-local, +z nose), scale, extra yaw (degrees). */
    public record Part(String block, float cx, float cy, float cz, float sx, float sy, float sz, float yawDeg) {}

    /**
     * B-2 style stealth bomber — flying wing, nose = +z.
     */
    public static final List<Part> B2_BOMBER = List.of(
            // fuselage + nose cone
            new Part("minecraft:gray_concrete", 0f, 0f, 0f, 5f, 1.4f, 9.6f, 0f),
            new Part("minecraft:gray_concrete", 0f, 0f, 5.3f, 3.6f, 1.2f, 3.6f, 45f),
            // cockpit + canopy
            new Part("minecraft:gray_concrete", 0f, 0.75f, 0.3f, 3.0f, 0.4f, 5.5f, 0f),
            new Part("minecraft:black_concrete", 0f, 0.8f, 3.6f, 2.2f, 0.5f, 1.6f, 0f),
            new Part("minecraft:tinted_glass", 0f, 0.98f, 4.25f, 1.8f, 0.26f, 0.55f, 0f),
            // right wing + chamfered tip steps
            new Part("minecraft:gray_concrete", 6.09f, -0.10f, 0.33f, 13.5f, 0.6f, 4.5f, 33.2f),
            new Part("minecraft:gray_concrete", 3.2f, -0.10f, -2.6f, 4.4f, 0.75f, 3.2f, 0f),
            new Part("minecraft:gray_concrete", 4.2f, 0.0f, -0.9f, 4.0f, 0.95f, 4.0f, 33.2f),
            new Part("minecraft:gray_concrete", 9.0f, -0.15f, -4.4f, 2.6f, 0.55f, 2.6f, 45f),
            new Part("minecraft:gray_concrete", 3.8f, -0.10f, -4.2f, 2.4f, 0.6f, 2.4f, 45f),
            // right engine intakes + exhaust slots
            new Part("minecraft:gray_concrete", 2.6f, 0.75f, 1.2f, 1.6f, 0.5f, 4.5f, -8f),
            new Part("minecraft:black_concrete", 2.75f, 0.95f, 3.35f, 1.3f, 0.22f, 0.45f, -8f),
            new Part("minecraft:black_concrete", 2.3f, 0.9f, -1.1f, 1.2f, 0.2f, 0.6f, -8f),
            // left wing (mirror)
            new Part("minecraft:gray_concrete", -6.09f, -0.10f, 0.33f, 13.5f, 0.6f, 4.5f, -33.2f),
            new Part("minecraft:gray_concrete", -3.2f, -0.10f, -2.6f, 4.4f, 0.75f, 3.2f, 0f),
            new Part("minecraft:gray_concrete", -4.2f, 0.0f, -0.9f, 4.0f, 0.95f, 4.0f, -33.2f),
            new Part("minecraft:gray_concrete", -9.0f, -0.15f, -4.4f, 2.6f, 0.55f, 2.6f, 45f),
            new Part("minecraft:gray_concrete", -3.8f, -0.10f, -4.2f, 2.4f, 0.6f, 2.4f, 45f),
            new Part("minecraft:gray_concrete", -2.6f, 0.75f, 1.2f, 1.6f, 0.5f, 4.5f, 8f),
            new Part("minecraft:black_concrete", -2.75f, 0.95f, 3.35f, 1.3f, 0.22f, 0.45f, 8f),
            new Part("minecraft:black_concrete", -2.3f, 0.9f, -1.1f, 1.2f, 0.2f, 0.6f, 8f),
            // tail trailing edge
            new Part("minecraft:gray_concrete", 0f, -0.1f, -4.6f, 3.4f, 0.7f, 3.4f, 45f)
    );

    /**
     * Falling bomb — standing upright, nose down (-y), tail fins up (+y).
     * Round sections are two overlapping boxes, one turned by 45 degrees.
     */
    public static final List<Part> NUKE = List.of(
            // nose cone
            new Part("minecraft:gray_concrete", 0f, -2.08f, 0f, 0.26f, 0.16f, 0.26f, 0f),
            new Part("minecraft:gray_concrete", 0f, -2.08f, 0f, 0.26f, 0.16f, 0.26f, 45f),
            new Part("minecraft:green_terracotta", 0f, -1.92f, 0f, 0.52f, 0.22f, 0.52f, 0f),
            new Part("minecraft:green_terracotta", 0f, -1.92f, 0f, 0.52f, 0.22f, 0.52f, 45f),
            new Part("minecraft:green_terracotta", 0f, -1.70f, 0f, 0.74f, 0.28f, 0.74f, 0f),
            new Part("minecraft:green_terracotta", 0f, -1.70f, 0f, 0.74f, 0.28f, 0.74f, 45f),
            new Part("minecraft:green_terracotta", 0f, -1.45f, 0f, 0.86f, 0.26f, 0.86f, 0f),
            new Part("minecraft:green_terracotta", 0f, -1.45f, 0f, 0.86f, 0.26f, 0.86f, 45f),
            // yellow band + main body
            new Part("minecraft:yellow_concrete", 0f, -1.25f, 0f, 0.92f, 0.14f, 0.92f, 0f),
            new Part("minecraft:yellow_concrete", 0f, -1.25f, 0f, 0.92f, 0.14f, 0.92f, 45f),
            new Part("minecraft:green_terracotta", 0f, -0.05f, 0f, 0.92f, 2.3f, 0.92f, 0f),
            new Part("minecraft:green_terracotta", 0f, -0.05f, 0f, 0.92f, 2.3f, 0.92f, 45f),
            // black band + tail section
            new Part("minecraft:black_concrete", 0f, 0.55f, 0f, 0.94f, 0.06f, 0.94f, 0f),
            new Part("minecraft:black_concrete", 0f, 0.55f, 0f, 0.94f, 0.06f, 0.94f, 45f),
            new Part("minecraft:gray_concrete", 0f, 1.25f, 0f, 0.80f, 0.30f, 0.80f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.25f, 0f, 0.80f, 0.30f, 0.80f, 45f),
            // tail taper
            new Part("minecraft:gray_concrete", 0f, 1.55f, 0f, 0.58f, 0.32f, 0.58f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.55f, 0f, 0.58f, 0.32f, 0.58f, 45f),
            new Part("minecraft:gray_concrete", 0f, 1.85f, 0f, 0.36f, 0.30f, 0.36f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.85f, 0f, 0.36f, 0.30f, 0.36f, 45f),
            // tail fins (cross) + box fin ring
            new Part("minecraft:light_gray_concrete", 0f, 1.75f, 0f, 1.30f, 0.80f, 0.06f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 1.75f, 0f, 0.06f, 0.80f, 1.30f, 0f),
            new Part("minecraft:light_gray_concrete", 0.62f, 1.98f, 0f, 0.06f, 0.42f, 1.30f, 0f),
            new Part("minecraft:light_gray_concrete", -0.62f, 1.98f, 0f, 0.06f, 0.42f, 1.30f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 1.98f, 0.62f, 1.30f, 0.42f, 0.06f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 1.98f, -0.62f, 1.30f, 0.42f, 0.06f, 0f),
            // side lugs
            new Part("minecraft:gray_concrete", 0.47f, 0.35f, 0f, 0.12f, 0.14f, 0.22f, 0f),
            new Part("minecraft:gray_concrete", 0.47f, -0.55f, 0f, 0.12f, 0.14f, 0.22f, 0f)
    );

    /**
     * Flying saucer — round discs approximated by stacked overlapping boxes of
     * varying width/depth. y is vertical.
     */
    public static final List<Part> UFO = List.of(
            // bottom glow + lower hull layers
            new Part("minecraft:sea_lantern", 0f, -2.45f, 0f, 2.898f, 0.25f, 0.776f, 0f),
            new Part("minecraft:sea_lantern", 0f, -2.45f, 0f, 2.121f, 0.25f, 2.121f, 0f),
            new Part("minecraft:sea_lantern", 0f, -2.45f, 0f, 0.776f, 0.25f, 2.898f, 0f),
            new Part("minecraft:cyan_concrete", 0f, -2.3f, 0f, 4.83f, 0.2f, 1.294f, 0f),
            new Part("minecraft:cyan_concrete", 0f, -2.3f, 0f, 3.536f, 0.2f, 3.536f, 0f),
            new Part("minecraft:cyan_concrete", 0f, -2.3f, 0f, 1.294f, 0.2f, 4.83f, 0f),
            new Part("minecraft:gray_concrete", 0f, -2.0f, 0f, 6.669f, 0.45f, 1.327f, 0f),
            new Part("minecraft:gray_concrete", 0f, -2.0f, 0f, 5.654f, 0.45f, 3.778f, 0f),
            new Part("minecraft:gray_concrete", 0f, -2.0f, 0f, 3.778f, 0.45f, 5.654f, 0f),
            new Part("minecraft:gray_concrete", 0f, -2.0f, 0f, 1.327f, 0.45f, 6.669f, 0f),
            new Part("minecraft:iron_block", 0f, -1.6f, 0f, 11.104f, 0.45f, 1.462f, 0f),
            new Part("minecraft:iron_block", 0f, -1.6f, 0f, 10.347f, 0.45f, 4.286f, 0f),
            new Part("minecraft:iron_block", 0f, -1.6f, 0f, 8.886f, 0.45f, 6.818f, 0f),
            new Part("minecraft:iron_block", 0f, -1.6f, 0f, 6.818f, 0.45f, 8.886f, 0f),
            new Part("minecraft:iron_block", 0f, -1.6f, 0f, 4.286f, 0.45f, 10.347f, 0f),
            new Part("minecraft:iron_block", 0f, -1.6f, 0f, 1.462f, 0.45f, 11.104f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 15.142f, 0.4f, 1.325f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 14.682f, 0.4f, 3.934f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 13.776f, 0.4f, 6.424f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 12.451f, 0.4f, 8.718f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 10.748f, 0.4f, 10.748f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 8.718f, 0.4f, 12.451f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 6.424f, 0.4f, 13.776f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 3.934f, 0.4f, 14.682f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -1.2f, 0f, 1.325f, 0.4f, 15.142f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 18.553f, 0.4f, 1.327f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 18.175f, 0.4f, 3.954f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 17.427f, 0.4f, 6.5f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 16.325f, 0.4f, 8.914f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 14.89f, 0.4f, 11.147f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 13.152f, 0.4f, 13.152f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 11.147f, 0.4f, 14.89f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 8.914f, 0.4f, 16.325f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 6.5f, 0.4f, 17.427f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 3.954f, 0.4f, 18.175f, 0f),
            new Part("minecraft:iron_block", 0f, -0.82f, 0f, 1.327f, 0.4f, 18.553f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 21.155f, 0.3f, 1.387f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 20.793f, 0.3f, 4.136f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 20.075f, 0.3f, 6.815f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 19.014f, 0.3f, 9.377f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 17.627f, 0.3f, 11.778f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 15.939f, 0.3f, 13.978f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 13.978f, 0.3f, 15.939f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 11.778f, 0.3f, 17.627f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 9.377f, 0.3f, 19.014f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 6.815f, 0.3f, 20.075f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 4.136f, 0.3f, 20.793f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, -0.48f, 0f, 1.387f, 0.3f, 21.155f, 0f),
            // underside light ring, one pad every 30 degrees
            new Part("minecraft:cyan_concrete", 7.0f, -1.42f, 0f, 0.8f, 0.12f, 0.8f, -0f),
            new Part("minecraft:cyan_concrete", 6.062f, -1.42f, 3.5f, 0.8f, 0.12f, 0.8f, -30f),
            new Part("minecraft:cyan_concrete", 3.5f, -1.42f, 6.062f, 0.8f, 0.12f, 0.8f, -60f),
            new Part("minecraft:cyan_concrete", 0f, -1.42f, 7.0f, 0.8f, 0.12f, 0.8f, -90f),
            new Part("minecraft:cyan_concrete", -3.5f, -1.42f, 6.062f, 0.8f, 0.12f, 0.8f, -120f),
            new Part("minecraft:cyan_concrete", -6.062f, -1.42f, 3.5f, 0.8f, 0.12f, 0.8f, -150f),
            new Part("minecraft:cyan_concrete", -7.0f, -1.42f, 0f, 0.8f, 0.12f, 0.8f, -180f),
            new Part("minecraft:cyan_concrete", -6.062f, -1.42f, -3.5f, 0.8f, 0.12f, 0.8f, -210f),
            new Part("minecraft:cyan_concrete", -3.5f, -1.42f, -6.062f, 0.8f, 0.12f, 0.8f, -240f),
            new Part("minecraft:cyan_concrete", -0f, -1.42f, -7.0f, 0.8f, 0.12f, 0.8f, -270f),
            new Part("minecraft:cyan_concrete", 3.5f, -1.42f, -6.062f, 0.8f, 0.12f, 0.8f, -300f),
            new Part("minecraft:cyan_concrete", 6.062f, -1.42f, -3.5f, 0.8f, 0.12f, 0.8f, -330f),
            // outer rim
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 23.158f, 0.28f, 1.401f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 22.82f, 0.28f, 4.182f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 22.15f, 0.28f, 6.902f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 21.156f, 0.28f, 9.522f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 19.854f, 0.28f, 12.002f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 18.263f, 0.28f, 14.308f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 16.405f, 0.28f, 16.405f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 14.308f, 0.28f, 18.263f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 12.002f, 0.28f, 19.854f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 9.522f, 0.28f, 21.156f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 6.902f, 0.28f, 22.15f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 4.182f, 0.28f, 22.82f, 0f),
            new Part("minecraft:white_concrete", 0f, -0.2f, 0f, 1.401f, 0.28f, 23.158f, 0f),
            // rim lights, alternating every 15 degrees
            new Part("minecraft:sea_lantern", 11.45f, -0.2f, 0f, 0.75f, 0.42f, 0.75f, -0f),
            new Part("minecraft:cyan_concrete", 11.06f, -0.2f, 2.963f, 0.75f, 0.42f, 0.75f, -15f),
            new Part("minecraft:sea_lantern", 9.916f, -0.2f, 5.725f, 0.75f, 0.42f, 0.75f, -30f),
            new Part("minecraft:cyan_concrete", 8.096f, -0.2f, 8.096f, 0.75f, 0.42f, 0.75f, -45f),
            new Part("minecraft:sea_lantern", 5.725f, -0.2f, 9.916f, 0.75f, 0.42f, 0.75f, -60f),
            new Part("minecraft:cyan_concrete", 2.963f, -0.2f, 11.06f, 0.75f, 0.42f, 0.75f, -75f),
            new Part("minecraft:sea_lantern", 0f, -0.2f, 11.45f, 0.75f, 0.42f, 0.75f, -90f),
            new Part("minecraft:cyan_concrete", -2.963f, -0.2f, 11.06f, 0.75f, 0.42f, 0.75f, -105f),
            new Part("minecraft:sea_lantern", -5.725f, -0.2f, 9.916f, 0.75f, 0.42f, 0.75f, -120f),
            new Part("minecraft:cyan_concrete", -8.096f, -0.2f, 8.096f, 0.75f, 0.42f, 0.75f, -135f),
            new Part("minecraft:sea_lantern", -9.916f, -0.2f, 5.725f, 0.75f, 0.42f, 0.75f, -150f),
            new Part("minecraft:cyan_concrete", -11.06f, -0.2f, 2.963f, 0.75f, 0.42f, 0.75f, -165f),
            new Part("minecraft:sea_lantern", -11.45f, -0.2f, 0f, 0.75f, 0.42f, 0.75f, -180f),
            new Part("minecraft:cyan_concrete", -11.06f, -0.2f, -2.963f, 0.75f, 0.42f, 0.75f, -195f),
            new Part("minecraft:sea_lantern", -9.916f, -0.2f, -5.725f, 0.75f, 0.42f, 0.75f, -210f),
            new Part("minecraft:cyan_concrete", -8.096f, -0.2f, -8.096f, 0.75f, 0.42f, 0.75f, -225f),
            new Part("minecraft:sea_lantern", -5.725f, -0.2f, -9.916f, 0.75f, 0.42f, 0.75f, -240f),
            new Part("minecraft:cyan_concrete", -2.963f, -0.2f, -11.06f, 0.75f, 0.42f, 0.75f, -255f),
            new Part("minecraft:sea_lantern", -0f, -0.2f, -11.45f, 0.75f, 0.42f, 0.75f, -270f),
            new Part("minecraft:cyan_concrete", 2.963f, -0.2f, -11.06f, 0.75f, 0.42f, 0.75f, -285f),
            new Part("minecraft:sea_lantern", 5.725f, -0.2f, -9.916f, 0.75f, 0.42f, 0.75f, -300f),
            new Part("minecraft:cyan_concrete", 8.096f, -0.2f, -8.096f, 0.75f, 0.42f, 0.75f, -315f),
            new Part("minecraft:sea_lantern", 9.916f, -0.2f, -5.725f, 0.75f, 0.42f, 0.75f, -330f),
            new Part("minecraft:cyan_concrete", 11.06f, -0.2f, -2.963f, 0.75f, 0.42f, 0.75f, -345f),
            // upper hull layers
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 20.955f, 0.34f, 1.373f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 20.596f, 0.34f, 4.097f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 19.886f, 0.34f, 6.75f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 18.834f, 0.34f, 9.288f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 17.461f, 0.34f, 11.667f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 15.789f, 0.34f, 13.846f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 13.846f, 0.34f, 15.789f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 11.667f, 0.34f, 17.461f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 9.288f, 0.34f, 18.834f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 6.75f, 0.34f, 19.886f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 4.097f, 0.34f, 20.596f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.1f, 0f, 1.373f, 0.34f, 20.955f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 17.745f, 0.38f, 1.397f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 17.308f, 0.38f, 4.155f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 16.445f, 0.38f, 6.812f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 15.177f, 0.38f, 9.3f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 13.535f, 0.38f, 11.56f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 11.56f, 0.38f, 13.535f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 9.3f, 0.38f, 15.177f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 6.812f, 0.38f, 16.445f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 4.155f, 0.38f, 17.308f, 0f),
            new Part("minecraft:iron_block", 0f, 0.45f, 0f, 1.397f, 0.38f, 17.745f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 14.132f, 0.38f, 1.392f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 13.589f, 0.38f, 4.122f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 12.523f, 0.38f, 6.694f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 10.977f, 0.38f, 9.008f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 9.008f, 0.38f, 10.977f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 6.694f, 0.38f, 12.523f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 4.122f, 0.38f, 13.589f, 0f),
            new Part("minecraft:light_gray_concrete", 0f, 0.82f, 0f, 1.392f, 0.38f, 14.132f, 0f),
            new Part("minecraft:iron_block", 0f, 1.18f, 0f, 10.708f, 0.36f, 1.41f, 0f),
            new Part("minecraft:iron_block", 0f, 1.18f, 0f, 9.978f, 0.36f, 4.133f, 0f),
            new Part("minecraft:iron_block", 0f, 1.18f, 0f, 8.568f, 0.36f, 6.575f, 0f),
            new Part("minecraft:iron_block", 0f, 1.18f, 0f, 6.575f, 0.36f, 8.568f, 0f),
            new Part("minecraft:iron_block", 0f, 1.18f, 0f, 4.133f, 0.36f, 9.978f, 0f),
            new Part("minecraft:iron_block", 0f, 1.18f, 0f, 1.41f, 0.36f, 10.708f, 0f),
            // hull windows with cyan sills, every 45 degrees
            new Part("minecraft:black_concrete", 7.299f, 0.66f, 3.023f, 1.6f, 0.06f, 0.4f, -22.5f),
            new Part("minecraft:cyan_concrete", 8.962f, 0.29f, 3.712f, 0.9f, 0.06f, 0.25f, -22.5f),
            new Part("minecraft:black_concrete", 3.023f, 0.66f, 7.299f, 1.6f, 0.06f, 0.4f, -67.5f),
            new Part("minecraft:cyan_concrete", 3.712f, 0.29f, 8.962f, 0.9f, 0.06f, 0.25f, -67.5f),
            new Part("minecraft:black_concrete", -3.023f, 0.66f, 7.299f, 1.6f, 0.06f, 0.4f, -112.5f),
            new Part("minecraft:cyan_concrete", -3.712f, 0.29f, 8.962f, 0.9f, 0.06f, 0.25f, -112.5f),
            new Part("minecraft:black_concrete", -7.299f, 0.66f, 3.023f, 1.6f, 0.06f, 0.4f, -157.5f),
            new Part("minecraft:cyan_concrete", -8.962f, 0.29f, 3.712f, 0.9f, 0.06f, 0.25f, -157.5f),
            new Part("minecraft:black_concrete", -7.299f, 0.66f, -3.023f, 1.6f, 0.06f, 0.4f, -202.5f),
            new Part("minecraft:cyan_concrete", -8.962f, 0.29f, -3.712f, 0.9f, 0.06f, 0.25f, -202.5f),
            new Part("minecraft:black_concrete", -3.023f, 0.66f, -7.299f, 1.6f, 0.06f, 0.4f, -247.5f),
            new Part("minecraft:cyan_concrete", -3.712f, 0.29f, -8.962f, 0.9f, 0.06f, 0.25f, -247.5f),
            new Part("minecraft:black_concrete", 3.023f, 0.66f, -7.299f, 1.6f, 0.06f, 0.4f, -292.5f),
            new Part("minecraft:cyan_concrete", 3.712f, 0.29f, -8.962f, 0.9f, 0.06f, 0.25f, -292.5f),
            new Part("minecraft:black_concrete", 7.299f, 0.66f, -3.023f, 1.6f, 0.06f, 0.4f, -337.5f),
            new Part("minecraft:cyan_concrete", 8.962f, 0.29f, -3.712f, 0.9f, 0.06f, 0.25f, -337.5f),
            // dome base plate
            new Part("minecraft:gray_concrete", 0f, 1.48f, 0f, 8.297f, 0.26f, 1.314f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.48f, 0f, 7.484f, 0.26f, 3.814f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.48f, 0f, 5.94f, 0.26f, 5.94f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.48f, 0f, 3.814f, 0.26f, 7.484f, 0f),
            new Part("minecraft:gray_concrete", 0f, 1.48f, 0f, 1.314f, 0.26f, 8.297f, 0f),
            // glass dome
            new Part("minecraft:light_blue_stained_glass", 0f, 2.172f, 0f, 7.168f, 1.143f, 1.426f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 2.172f, 0f, 6.077f, 1.143f, 4.061f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 2.172f, 0f, 4.061f, 1.143f, 6.077f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 2.172f, 0f, 1.426f, 1.143f, 7.168f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 3.259f, 0f, 6.467f, 1.031f, 1.286f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 3.259f, 0f, 5.482f, 1.031f, 3.663f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 3.259f, 0f, 3.663f, 1.031f, 5.482f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 3.259f, 0f, 1.286f, 1.031f, 6.467f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 4.184f, 0f, 5.054f, 0.819f, 1.354f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 4.184f, 0f, 3.7f, 0.819f, 3.7f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 4.184f, 0f, 1.354f, 0.819f, 5.054f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 4.856f, 0f, 3.245f, 0.526f, 0.87f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 4.856f, 0f, 2.376f, 0.526f, 2.376f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 4.856f, 0f, 0.87f, 0.526f, 3.245f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 5.209f, 0f, 1.118f, 0.181f, 0.3f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 5.209f, 0f, 0.819f, 0.181f, 0.819f, 0f),
            new Part("minecraft:light_blue_stained_glass", 0f, 5.209f, 0f, 0.3f, 0.181f, 1.118f, 0f),
            // pilot (body, head, eyes) + top beacon
            new Part("minecraft:lime_concrete", 0f, 2.3f, 0f, 1.0f, 1.2f, 0.8f, 0f),
            new Part("minecraft:lime_concrete", 0f, 3.25f, 0f, 1.15f, 0.9f, 1.0f, 0f),
            new Part("minecraft:black_concrete", -0.28f, 3.3f, 0.51f, 0.3f, 0.22f, 0.04f, 0f),
            new Part("minecraft:black_concrete", 0.28f, 3.3f, 0.51f, 0.3f, 0.22f, 0.04f, 0f),
            new Part("minecraft:sea_lantern", 0f, 5.5f, 0f, 0.35f, 0.35f, 0.35f, 45f)
    );

    /**
     * Giant sword standing point up (+y), about 34 units tall before scaling.
     */
    public static final List<Part> JUDGMENT_SWORD = List.of(
            // pommel + grip + crossguard inlaid with catalysts
            new Part("minecraft:sculk_catalyst", 0f, -0.6f, 0f, 1.2f, 1.2f, 1.2f, 45f),
            new Part("minecraft:black_wool", 0f, 1.0f, 0f, 0.6f, 2.4f, 0.6f, 0f),
            new Part("minecraft:deepslate_tiles", 0f, 2.6f, 0f, 6.2f, 0.8f, 1.0f, 0f),
            new Part("minecraft:sculk_catalyst", 3.3f, 2.6f, 0f, 0.9f, 1.1f, 1.1f, 0f),
            new Part("minecraft:sculk_catalyst", -3.3f, 2.6f, 0f, 0.9f, 1.1f, 1.1f, 0f),
            new Part("minecraft:sculk_catalyst", 0f, 2.6f, 0f, 1.3f, 1.3f, 1.3f, 0f),
            // blade: dark core + cyan edge rows, narrowing toward the tip
            new Part("minecraft:sculk", 0f, 8.5f, 0f, 2.4f, 11.0f, 0.36f, 0f),
            new Part("minecraft:cyan_concrete", 1.32f, 8.5f, 0f, 0.24f, 11.0f, 0.28f, 0f),
            new Part("minecraft:cyan_concrete", -1.32f, 8.5f, 0f, 0.24f, 11.0f, 0.28f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 8.5f, 0f, 0.22f, 11.0f, 0.42f, 0f),
            new Part("minecraft:sculk", 0f, 19.5f, 0f, 2.0f, 11.0f, 0.36f, 0f),
            new Part("minecraft:cyan_concrete", 1.12f, 19.5f, 0f, 0.24f, 11.0f, 0.28f, 0f),
            new Part("minecraft:cyan_concrete", -1.12f, 19.5f, 0f, 0.24f, 11.0f, 0.28f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 19.5f, 0f, 0.22f, 11.0f, 0.42f, 0f),
            // tip steps
            new Part("minecraft:sculk", 0f, 28.0f, 0f, 1.5f, 6.0f, 0.36f, 0f),
            new Part("minecraft:cyan_concrete", 0.87f, 28.0f, 0f, 0.24f, 6.0f, 0.28f, 0f),
            new Part("minecraft:cyan_concrete", -0.87f, 28.0f, 0f, 0.24f, 6.0f, 0.28f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 28.0f, 0f, 0.22f, 6.0f, 0.42f, 0f),
            new Part("minecraft:sculk", 0f, 31.6f, 0f, 1.2f, 0.7f, 0.34f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 31.6f, 0f, 1.5f, 0.6f, 0.2f, 0f),
            new Part("minecraft:sculk", 0f, 32.3f, 0f, 0.85f, 0.7f, 0.34f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 32.3f, 0f, 1.15f, 0.6f, 0.2f, 0f),
            new Part("minecraft:sculk", 0f, 32.9f, 0f, 0.5f, 0.7f, 0.34f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 32.9f, 0f, 0.8f, 0.6f, 0.2f, 0f),
            new Part("minecraft:sculk", 0f, 33.4f, 0f, 0.22f, 0.7f, 0.34f, 0f),
            new Part("minecraft:cyan_concrete", 0f, 33.4f, 0f, 0.52f, 0.6f, 0.2f, 0f)
    );

    /** Summons every part as a block_display at (x, y, z) facing facingYaw, with no pitch. */
    public static void summon(ServerLevel level, List<Part> parts, double x, double y, double z,
                              float facingYaw, float scale, String tag, boolean glow) {
        // Delegates with pitch 0, so the entity Rotation becomes [facingYaw, 0] and the model
        // stays level.
        summon(level, parts, x, y, z, facingYaw, 0f, scale, tag, glow);
    }

    /**
     * Works through the parts in list order and issues one summon command for each. Every part
     * spawns at the same (x, y, z) with the same Rotation, so facingYaw and pitch turn the whole
     * model about that shared point, while each part's offset, size and extra yaw live in its
     * transformation. One scale factor multiplies both offsets and sizes, so the model grows about
     * the origin without changing shape. An empty list issues no commands. A null level, parts or
     * block name throws before or during the loop.
     */
    public static void summon(ServerLevel level, List<Part> parts, double x, double y, double z,
                              float facingYaw, float pitch, float scale, String tag, boolean glow) {
        // Computed once before the loop, so every part gets the same width and height and the
        // model's parts cull as one unit. It also uses the raw Part values with scale, so the box
        // tracks the scaled model.
        float[] box = cullBox(parts, scale);
        for (Part pt : parts) {
            // The part's extra yaw becomes a unit quaternion about the y axis, (0, sin(θ/2), 0,
            // cos(θ/2)), so the angle is halved here. For yawDeg 45, halfYaw is π/8, giving qy ≈
            // 0.38268 and qw ≈ 0.92388. For yawDeg 0, qy = 0 and qw = 1, which is the identity
            // rotation.
            double halfYaw = Math.toRadians(pt.yawDeg()) / 2;
            // qy and qw are written into left_rotation with five decimals, so a yaw such as -330
            // still yields a unit quaternion close enough for the game. Negative and multi-turn
            // angles need no normalizing, because sin and cos handle them.
            float qy = (float) Math.sin(halfYaw), qw = (float) Math.cos(halfYaw);
            // Sizes are the part's box dimensions times the model scale, as block display scale
            // factors. A scale of 0 gives zero-size parts and a 1x1 cull box, and a negative scale
            // mirrors the offsets and sizes together.
            float sx = pt.sx() * scale, sy = pt.sy() * scale, sz = pt.sz() * scale;
            // shift by the rotated half-size so the yawed box stays centered on (cx, cz)
            double yaw = Math.toRadians(pt.yawDeg());
            // Half-extents of the scaled box on the horizontal plane. The unrotated cube spans 0
            // to sx and 0 to sz from its corner, so its center sits at (hx, hz) before rotation.
            double hx = sx / 2.0, hz = sz / 2.0;
            // Applies the same y-axis rotation as the quaternion to the center vector (hx, hz): x'
            // = x·cosθ + z·sinθ. With sx = sz = 2.6 and yaw 45°, hx = hz = 1.3 and rx =
            // 1.3·(0.7071 + 0.7071) ≈ 1.838.
            double rx = hx * Math.cos(yaw) + hz * Math.sin(yaw);
            // The z half of that rotation: z' = −x·sinθ + z·cosθ. In the 45° square example the
            // terms cancel and rz = 0, so the rotated center lies on the x axis at distance 1.838.
            double rz = -hx * Math.sin(yaw) + hz * Math.cos(yaw);
            // The translation places the cube's corner so that, after the rotation turns it about
            // that corner, its center lands on the scaled (cx, cz). Continuing the example with cx
            // = 9.0 and scale 1, tx = 9.0 − 1.838 = 7.162. With yaw 0 this reduces to cx·scale −
            // sx/2.
            float tx = (float) (pt.cx() * scale - rx);
            // Yaw does not touch the vertical axis, so the box is centered on cy by subtracting
            // half its height only. For the NUKE nose cone (cy −2.08, sy 0.16, scale 1), ty =
            // −2.16 and the box spans −2.16 to −2.00.
            float ty = pt.cy() * scale - sy / 2;
            // The z counterpart of tx: subtracting the rotated half-size keeps the yawed box
            // centered on cz·scale. For a yaw of 0, tz is cz·scale − sz/2.
            float tz = (float) (pt.cz() * scale - rz);
            // The arguments must follow the placeholders in order: position, tag, yaw, pitch, cull
            // width and height, the optional brightness fragment, block name, quaternion y and w,
            // translation, scale. The brightness fragment ends in a comma, so when it is empty the
            // NBT compound stays well formed. The fragment is added when glow is set or isLight
            // accepts the block, giving such parts full sky and block light. Every part also gets
            // the fixed tag chaos_part beside the caller's tag. right_rotation stays the identity,
            // because all turning is done by left_rotation.
            Cmd.run(level,
                    "summon minecraft:block_display %.3f %.3f %.3f {Tags:[\"chaos_part\",\"%s\"],Rotation:[%.2ff,%.2ff],teleport_duration:2,view_range:6f,width:%.1ff,height:%.1ff,%sblock_state:{Name:\"%s\"},transformation:{left_rotation:[0f,%.5ff,0f,%.5ff],right_rotation:[0f,0f,0f,1f],translation:[%.3ff,%.3ff,%.3ff],scale:[%.3ff,%.3ff,%.3ff]}}",
                    x, y, z, tag, facingYaw, pitch, box[0], box[1],
                    glow || isLight(pt.block()) ? "brightness:{sky:15,block:15}," : "",
                    pt.block(), qy, qw, tx, ty, tz, sx, sy, sz);
        }
    }

    /**
     * Cull box (blocks, width + height) large enough to cover the model at any
     * facing: the width uses the farthest horizontal reach, the height covers
     * the model above and below the display origin.
     */
    private static float[] cullBox(List<Part> parts, float scale) {
        // Both values start at 1, so an empty list or tiny parts still yield a 1x1 cull box rather
        // than zero.
        float w = 1f, h = 1f;
        // Each part can only raise w and h, so the result is the maximum over all parts and does
        // not depend on list order.
        for (var pt : parts) {
            // The reach is measured conservatively. It takes the larger of the two horizontal
            // offsets and adds the full larger size rather than half of it, which still bounds the
            // part when its own yaw or the facing turns it. For the B2 right wing (cx 6.09, cz
            // 0.33, sx 13.5, sz 4.5), reach = 6.09 + 13.5 = 19.59.
            float reach = Math.max(Math.abs(pt.cx()), Math.abs(pt.cz())) + Math.max(pt.sx(), pt.sz());
            // The width is doubled because the reach extends both ways from the origin. At scale
            // 1, the wing above gives 2 × 19.59 = 39.18, which becomes the model's width unless
            // another part reaches farther.
            w = Math.max(w, 2f * reach * scale);
            // The height uses the absolute cy plus the full sy, doubled, so parts above and below
            // the origin are both covered. The NUKE nose cone (cy −2.08, sy 0.16) gives (2.08 +
            // 0.16) × 2 = 4.48 at scale 1.
            h = Math.max(h, (Math.abs(pt.cy()) + pt.sy()) * scale * 2f);
        }
        // Index 0 is the width and index 1 the height. summon writes them as the entity's width
        // and height with one decimal place.
        return new float[]{w, h};
    }

    /**
     * Decides which blocks get forced full brightness in summon, even when glow is false.
     */
    public static boolean isLight(String block) {
        // Several checks are substring matches, so any block id containing sea_lantern, froglight,
        // glowstone or sculk_catalyst counts; "minecraft:ochre_froglight" matches, for example.
        // Cyan and lime concrete must match their full ids exactly, so
        // "minecraft:cyan_concrete_powder" does not. A null block throws NullPointerException on
        // the first call.
        return block.contains("sea_lantern") || block.contains("froglight")
                || block.contains("glowstone") || block.equals("minecraft:cyan_concrete")
                || block.equals("minecraft:lime_concrete") || block.contains("sculk_catalyst");
    }

    /** Relative move; entities interpolate over the 2-tick teleport duration. */
    public static void move(ServerLevel level, String tag, double dx, double dy, double dz) {
        // "execute as … at @s" runs the teleport once for each tagged entity, from that entity's
        // own position, so "~" offsets move every part by the same delta. The parts therefore keep
        // their arrangement. Every entity carrying the tag is moved, including entities that are
        // not display parts.
        Cmd.run(level, "execute as @e[tag=%s] at @s run tp @s ~%.3f ~%.3f ~%.3f", tag, dx, dy, dz);
    }

    /**
     * Removes every entity carrying the tag in one command. This is the counterpart of summon,
     * which gave each part the caller's tag.
     */
    public static void remove(ServerLevel level, String tag) {
        // The selector matches on the tag alone, so any entity with that tag is killed, not only
        // block displays. A tag shared by two models removes both.
        Cmd.run(level, "kill @e[tag=%s]", tag);
    }

    /**
     * Formats a number with three decimals, the same precision summon uses for positions and
     * translations.
     */
    static String f(double v) {
        // Locale.ROOT fixes the decimal separator as a dot whatever the default locale. For
        // example, 1.23456 becomes "1.235" and 2 becomes "2.000".
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
