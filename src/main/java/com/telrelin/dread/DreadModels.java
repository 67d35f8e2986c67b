/*
 * Builds a clawed hand and an eye out of many block display entities and summons them into a
 * server level. Each shape is a fixed list of Piece boxes computed once when the class loads. For
 * the hand, handPose and frames place every piece in a per-joint Frame by walking each finger
 * outward from the wrist, and transform turns a piece plus its frame pitch into a display
 * transformation. spawnHand and spawnEye first kill displays carrying the caller's tag, then
 * summon one display per piece, each tagged with "chaos_part", the root tag, a group tag and a
 * "_partN" tag. poseHand later finds displays by that "_partN" tag, so it depends on handPose
 * numbering pieces the same way every time.
 */
package com.telrelin.dread;

import com.telrelin.airraid.Cmd;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static multi-part render models, built entirely from interpolating block displays.
 * <p>
 * The artwork is authored as named primitive volumes, then baked into one block display per
 * primitive.
 */
public final class DreadModels {

    /**
     * Block ids shared by the hand and eye artwork; pieces that need any other block name it
     * inline.
     */
    private static final String SKIN = "minecraft:red_nether_bricks";
    private static final String SHADOW = "minecraft:polished_blackstone";
    private static final String PLATE = "minecraft:nether_bricks";
    private static final String NAIL = "minecraft:polished_basalt";
    private static final String EMBER = "minecraft:red_concrete";

    private DreadModels() {
    }

    /**
     * One box in model-local units, with +z running from the wrist or joint toward the fingertip
     * and y up; center is where the box's middle ends up, rx/ry/rz are Euler degrees about that
     * centre, and luminous selects full brightness at spawn.
     */
    private record Piece(String block, Vec3 center, Vec3 size, double rx, double ry, double rz,
                         boolean luminous) {
    }

    /**
     * A finger's root offset from the wrist, its sideways angle in degrees, its base thickness,
     * one length per joint and one piece list per joint; pieces always has as many entries as
     * lengths, which frames relies on.
     */
    private record Finger(Vec3 root, double spread, double width, double[] lengths,
                          List<List<Piece>> pieces) {
    }

    /**
     * Where a joint sits in the world: origin is the entity position, yaw becomes the entity
     * rotation and pitch is baked into each piece's transformation instead.
     */
    private record Frame(Vec3 origin, double yaw, double pitch) {
    }

    /**
     * index is the piece's position in the full pose list and becomes the "_partN" tag that
     * poseHand matches on.
     */
    private record Placed(Piece piece, Frame frame, String group, int index) {
    }

    /**
     * Display transformation parts: translation, left rotation as a quaternion and scale; the
     * right rotation is always identity.
     */
    private record Transform(Vec3 translation, double qx, double qy, double qz, double qw,
                             Vec3 size) {
    }

    private static final List<Piece> PALM = palm();
    /**
     * Arguments are root x, y, z, spread angle, width, then joint lengths; frames treats any
     * finger with exactly two lengths as the thumb.
     */
    private static final List<Finger> FINGERS = List.of(
            finger(-2.85, 0.05, 10.35, 11.0, 1.48, 4.0, 3.05, 2.55), // index
            finger(-0.85, 0.13, 10.85, 2.0, 1.60, 4.5, 3.35, 2.80), // middle
            finger(1.23, 0.06, 10.45, -6.0, 1.52, 4.1, 3.10, 2.60), // ring
            finger(3.10, -0.08, 9.65, -17.0, 1.27, 3.25, 2.55, 2.20), // little
            finger(-3.65, -0.18, 5.60, 62.0, 1.72, 3.6, 3.15));       // thumb, two joints

    private static final List<Piece> EYE = eye();

    /**
     * Must stay below PALM and FINGERS, because static fields initialise in text order and this
     * sum reads both. With the shown artwork it comes to 28 palm pieces, 15 per three-joint finger
     * and 11 for the thumb, so 99.
     */
    public static final int HAND_PARTS = PALM.size() + FINGERS.stream()
            .flatMap(f -> f.pieces.stream()).mapToInt(List::size).sum();
    public static final int EYE_PARTS = EYE.size();

    /** Summons the full open hand at wrist [wrist], fingertips pointing along yaw. */
    public static void spawnHand(ServerLevel level, String tag, Vec3 wrist, float yaw) {
        validate(tag, wrist, yaw);
        // Killing earlier displays with the same tag first keeps "_partN" tags unique, so a later
        // poseHand moves exactly one display per index.
        remove(level, tag);
        for (Placed piece : handPose(wrist, yaw, 0.0)) {
            spawn(level, tag, piece, 48, 32);
        }
    }

    /**
     * Re-poses an already-spawned hand in place, matching displays by their part tags. Passing 0
     * is open and 1 is a full grasp; values in between bend every joint without respawning the
     * displays.
     */
    public static void poseHand(ServerLevel level, String tag, Vec3 wrist, float yaw, double curl) {
        validate(tag, wrist, yaw);
        // NaN or infinite curl falls back to the open pose; anything else is clamped, so 1.7
        // behaves as a full grasp.
        double c = Double.isFinite(curl) ? Math.clamp(curl, 0.0, 1.0) : 0.0;
        Map<String, Placed> poses = new HashMap<>();
        for (Placed piece : handPose(wrist, yaw, c)) {
            // Keys are built the same way spawn writes its "%s_part%d" tag, which is how each live
            // display finds its new pose.
            poses.put(tag + "_part" + piece.index, piece);
        }
        for (Entity entity : level.getAllEntities()) {
            // Scans every entity in the level, so the cost grows with the number of loaded
            // entities and not only with this model's parts.
            if (!(entity instanceof Display.BlockDisplay display) || entity.isRemoved()
                    || !entity.entityTags().contains("chaos_part")
                    || !entity.entityTags().contains(tag)) {
                continue;
            }
            // Displays that were killed since spawning are simply not found, and nothing is
            // respawned here.
            for (String partTag : entity.entityTags()) {
                Placed piece = poses.get(partTag);
                if (piece == null) {
                    continue;
                }
                Transform t = transform(piece.piece, piece.frame.pitch);
                // Two ticks matches the teleport_duration given at spawn, so position and shape
                // blend together instead of one snapping ahead.
                display.setPosRotInterpolationDuration(2);
                display.teleportTo(piece.frame.origin.x, piece.frame.origin.y, piece.frame.origin.z);
                display.setYRot((float) piece.frame.yaw);
                // The joint's pitch is already inside the transformation, so the entity pitch
                // stays 0 exactly as spawn sets it.
                display.setXRot(0.0F);
                display.setTransformationInterpolationDuration(2);
                display.setTransformationInterpolationDelay(0);
                display.setTransformation(new Transformation(
                        vector(t.translation), new Quaternionf((float) t.qx, (float) t.qy,
                        (float) t.qz, (float) t.qw), vector(t.size), new Quaternionf()));
                // A display carries only one "_partN" tag, so the remaining tags need no checking.
                break;
            }
        }
    }

    /** Summons the eye model centred on [center]. */
    public static void spawnEye(ServerLevel level, String tag, Vec3 center, float yaw) {
        validate(tag, center, yaw);
        remove(level, tag);
        // The eye has a single frame with no pitch, so its pieces keep their authored orientation
        // apart from the yaw.
        Frame frame = new Frame(center, yaw, 0.0);
        for (int i = 0; i < EYE.size(); i++) {
            spawn(level, tag, new Placed(EYE.get(i), frame, "_eye", i), 16, 12);
        }
    }

    public static void remove(ServerLevel level, String tag) {
        validateTag(tag);
        // The tag has already passed validateTag, so it cannot add selector arguments to this
        // command.
        Cmd.run(level, "kill @e[type=minecraft:block_display,tag=chaos_part,tag=%s]", tag);
    }

    private static List<Placed> handPose(Vec3 wrist, float yaw, double curl) {
        // Order is fixed: palm pieces first, then each finger's joints from root to tip; the
        // running size becomes each index, so reordering the artwork renumbers every "_partN" tag.
        List<Placed> result = new ArrayList<>(HAND_PARTS);
        Frame palmFrame = new Frame(wrist, yaw, 0.0);
        for (Piece p : PALM) {
            result.add(new Placed(p, palmFrame, "_palm", result.size()));
        }
        for (int finger = 0; finger < FINGERS.size(); finger++) {
            Finger f = FINGERS.get(finger);
            List<Frame> frames = frames(f, wrist, yaw, curl);
            for (int joint = 0; joint < frames.size(); joint++) {
                for (Piece p : f.pieces.get(joint)) {
                    result.add(new Placed(p, frames.get(joint), "_f" + finger + "_j" + joint,
                            result.size()));
                }
            }
        }
        return result;
    }

    /** Walks proximal→distal frames, so the movement of each joint is forward kinematics. */
    private static List<Frame> frames(Finger f, Vec3 wrist, float yaw, double curl) {
        List<Frame> result = new ArrayList<>(f.lengths.length);
        // The thumb is recognised only by having two joints, which switches both its curl spread
        // and its bend angles.
        boolean thumb = f.lengths.length == 2;
        // Curling pulls fingers toward the middle: the index finger's 11° spread shrinks to 4.4°
        // at curl 1, while the thumb's 62° drops by a flat 37° to 25°.
        double spread = f.spread + (thumb ? -37.0 : -f.spread * 0.60) * curl;
        double a = Math.toRadians(yaw);
        // Rotates the finger root about the vertical axis by the wrist yaw, so a root at (x, 0, z)
        // with yaw 0 stays where it is.
        Vec3 p = wrist.add(f.root.x * Math.cos(a) - f.root.z * Math.sin(a), f.root.y,
                f.root.x * Math.sin(a) + f.root.z * Math.cos(a));
        double jointYaw = yaw + spread;
        for (int joint = 0; joint < f.lengths.length; joint++) {
            // These are absolute pitches for each joint at full grasp, not angles relative to the
            // previous joint; the third finger joint goes past 180° so the tip folds back under.
            double bend = thumb ? (joint == 0 ? 42 : 116) : switch (joint) {
                case 0 -> 58;
                case 1 -> 132;
                default -> 207;
            };
            // Interpolates from a slight upward −3° at curl 0 to the full bend at curl 1; the
            // middle joint at curl 0.5 gets −3 + 135 × 0.5 = 64.5°.
            double pitch = -3.0 + (bend + 3.0) * curl;
            // The frame records the joint's start point before p moves on, so each phalanx is
            // drawn from its own knuckle.
            result.add(new Frame(p, jointYaw, pitch));
            double y = Math.toRadians(jointYaw);
            double t = Math.toRadians(pitch);
            // Advances along the same look direction the game uses for yaw and pitch, so the next
            // joint starts at the tip of this one; negative pitch lifts it slightly upward.
            p = p.add(-Math.sin(y) * Math.cos(t) * f.lengths[joint], -Math.sin(t) * f.lengths[joint],
                    Math.cos(y) * Math.cos(t) * f.lengths[joint]);
        }
        return result;
    }

    private static List<Piece> palm() {
        List<Piece> p = new ArrayList<>();
        box(p, SHADOW, 0.0, -0.12, -0.80, 4.10, 2.35, 3.40);
        box(p, SKIN, 0.0, 0.00, 1.15, 4.65, 2.30, 2.70);
        box(p, PLATE, 0.0, 0.60, -0.70, 3.90, 1.20, 3.30);
        // Five overlapping slabs step forward 1.53 units each and widen toward the knuckles,
        // giving the back of the hand its taper.
        for (int i = 0; i < 5; i++) {
            double z = 3.10 + i * 1.53;
            double width = new double[]{5.20, 6.60, 7.70, 8.35, 8.25}[i];
            box(p, SKIN, 0.0, -0.02, z, width, 2.15 - i * 0.10, 1.90);
            box(p, PLATE, 0.0, 0.79 - i * 0.04, z + 0.10, width - 0.38, 0.55, 1.70);
        }
        turn(p, SKIN, -3.2, -0.13, 5.40, 2.20, 2.20, 4.20, 0.0, 26.0, 0.0, false);
        turn(p, SHADOW, 3.65, 0.05, 6.80, 0.55, 1.60, 5.00, 0.0, -7.0, 0.0, false);
        for (int i = 0; i < 4; i++) {
            double x = -2.55 + i * 1.72;
            turn(p, SKIN, x * 0.65, 1.05, 6.25, 0.60, 0.26, 5.80, 0.0, (1.5 - i) * -6.0, 0.0, false);
            box(p, SHADOW, x, 0.93, 9.60, 1.25, 0.62, 1.20);
        }
        // Thin glowing veins across the back of the hand.
        turn(p, EMBER, -0.54, 1.17, 3.05, 0.09, 0.035, 3.90, 0.0, -9.0, 0.0, true);
        turn(p, EMBER, -0.82, 1.16, 6.00, 0.075, 0.035, 2.30, 0.0, 18.0, 0.0, true);
        turn(p, EMBER, 0.75, 1.16, 5.30, 0.080, 0.035, 2.55, 0.0, -24.0, 0.0, true);
        turn(p, EMBER, 1.57, 1.10, 7.12, 0.070, 0.035, 1.60, 0.0, -42.0, 0.0, true);
        turn(p, EMBER, -2.05, 1.10, 7.50, 0.075, 0.035, 1.75, 0.0, 38.0, 0.0, true);
        return List.copyOf(p);
    }

    private static Finger finger(double x, double y, double z, double spread, double width,
                                 double... lengths) {
        List<List<Piece>> joints = new ArrayList<>();
        for (int j = 0; j < lengths.length; j++) {
            List<Piece> p = new ArrayList<>();
            double length = lengths[j];
            // Each joint is 14% thinner than the previous one: a 1.60-wide middle finger drops to
            // 1.152 at its third joint, 0.968 tall.
            double w = width * (1.0 - j * 0.14);
            double h = w * 0.84;
            // Dark knuckle sleeve, phalanx, raised plate and a glowing vein; the last joint adds a claw.
            box(p, SHADOW, 0.0, 0.0, 0.13, w * 1.11, h * 1.07, 0.73);
            // The phalanx runs from the joint origin along +z and is 0.18 longer than the bone, so
            // it overlaps neighbouring joints by 0.09 at each end and hides gaps when bent.
            box(p, SKIN, 0.0, 0.0, length * 0.50, w, h, length + 0.18);
            box(p, PLATE, 0.0, h * 0.38, length * 0.48, w * 0.80, h * 0.32, length * 0.72);
            turn(p, EMBER, w * 0.22, h * 0.545, length * 0.38, 0.045, 0.025, length * 0.36, 0.0, -7.0,
                    0.0, true);
            // The claw pieces tilt more steeply toward the tip, at 12°, 27° and 42° about x.
            if (j == lengths.length - 1) {
                turn(p, NAIL, 0.0, h * 0.28, length - 0.12, w * 0.82, 0.24, 1.45, 12.0, 0.0, 0.0, false);
                turn(p, "minecraft:black_concrete", 0.0, h * 0.08, length + 0.65, w * 0.53, 0.19, 1.00,
                        27.0, 0.0, 0.0, false);
                turn(p, NAIL, 0.0, -0.30, length + 1.19, w * 0.19, 0.12, 0.55, 42.0, 0.0, 0.0, false);
            }
            joints.add(List.copyOf(p));
        }
        // The lengths array is cloned so later changes to the varargs array cannot alter the
        // finger.
        return new Finger(new Vec3(x, y, z), spread, width, lengths.clone(), List.copyOf(joints));
    }

    private static List<Piece> eye() {
        List<Piece> p = new ArrayList<>();
        int strips = 19;
        for (int i = 0; i < strips; i++) {
            // Nineteen vertical strips from x = −4.75 to 4.25 in 0.5 steps, each as tall as the
            // almond outline at that x.
            double x = -4.75 + i * 0.50;
            double h = almond(x);
            // Pushes the middle of the eye 0.25 toward −z, where the iris and pupil layers sit,
            // fading to 0 at |x| = 5.
            double bulge = -0.25 * (1.0 - x * x / 25.0);
            box(p, i % 3 == 0 ? "minecraft:calcite" : "minecraft:smooth_quartz", x, 0.0, bulge, 0.54,
                    h * 2.0, 0.64);
        }
        int arcs = 12;
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < arcs; i++) {
                // Twelve segments of 10/12 units trace each lid along the almond curve; side −1
                // mirrors it below the centre line.
                double x1 = -5.0 + i * 10.0 / arcs;
                double x2 = -5.0 + (i + 1) * 10.0 / arcs;
                double y1 = side * almond(x1);
                double y2 = side * almond(x2);
                // The dark rim is set 0.12 outside the skin line so it shows as a border around
                // the lid.
                line(p, SHADOW, x1, y1 + side * 0.12, x2, y2 + side * 0.12, -0.34, 0.39, 0.52, false);
                line(p, SKIN, x1, y1, x2, y2, -0.60, 0.14, 0.15, false);
            }
        }
        disk(p, "minecraft:black_concrete", 1.83, -0.67, 0.14, 13);
        disk(p, "minecraft:orange_terracotta", 1.64, -0.78, 0.12, 13);
        disk(p, "minecraft:red_terracotta", 1.06, -0.86, 0.10, 9);
        // Radial iris streaks.
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2.0 / 18.0;
            double r0 = 0.68 + i % 3 * 0.07;
            double r1 = 1.48 - i % 2 * 0.10;
            line(p, i % 3 == 0 ? "minecraft:gold_block" : "minecraft:yellow_terracotta",
                    Math.cos(a) * r0, Math.sin(a) * r0, Math.cos(a + 0.035) * r1,
                    Math.sin(a + 0.035) * r1, -0.95, 0.075, 0.045, i % 3 == 0);
        }
        box(p, "minecraft:black_concrete", 0.0, 0.0, -1.015, 0.26, 2.38, 0.10);
        turn(p, "minecraft:black_concrete", 0.0, 1.16, -1.02, 0.29, 0.48, 0.105, 0.0, 0.0, 45.0, false);
        turn(p, "minecraft:black_concrete", 0.0, -1.16, -1.02, 0.29, 0.48, 0.105, 0.0, 0.0, 45.0, false);
        box(p, "minecraft:white_concrete", -0.58, 0.79, -1.04, 0.19, 0.25, 0.055);
        box(p, "minecraft:white_concrete", -0.37, 0.61, -1.04, 0.075, 0.10, 0.055);
        line(p, "minecraft:red_terracotta", -4.40, 0.10, -3.25, 0.29, -0.61, 0.065, 0.035, false);
        line(p, "minecraft:red_terracotta", -3.25, 0.29, -2.45, 0.83, -0.64, 0.050, 0.035, false);
        line(p, "minecraft:red_terracotta", -3.36, 0.27, -3.10, -0.26, -0.64, 0.045, 0.035, false);
        line(p, "minecraft:red_terracotta", 4.40, -0.08, 3.15, -0.36, -0.61, 0.065, 0.035, false);
        line(p, "minecraft:red_terracotta", 3.15, -0.36, 2.43, -0.91, -0.64, 0.045, 0.035, false);
        line(p, "minecraft:red_terracotta", 3.40, -0.30, 3.11, 0.23, -0.64, 0.045, 0.035, false);
        return List.copyOf(p);
    }

    private static double almond(double x) {
        // Height is 2.08 at the centre, zero at |x| = 5 and beyond; at x = 2.5 it is 2.08 × (1 −
        // 0.5^1.65) ≈ 1.42.
        return 2.08 * Math.max(0.0, 1.0 - Math.pow(Math.abs(x) / 5.0, 1.65));
    }

    private static void disk(List<Piece> p, String material, double radius, double z, double depth,
                             int strips) {
        // Approximates a circle with vertical strips; a radius of 1.83 in 13 strips gives steps of
        // about 0.28.
        double step = 2.0 * radius / strips;
        for (int i = 0; i < strips; i++) {
            double x = -radius + step * (i + 0.5);
            // Each strip's height is the circle's chord at its centre: the first strip of that
            // disk sits at x ≈ −1.69 and is about 1.41 tall.
            double height = 2.0 * Math.sqrt(Math.max(0.0, radius * radius - x * x));
            // The extra 0.025 width makes adjacent strips overlap so no seam shows between them.
            box(p, material, x, 0.0, z, step + 0.025, height, depth);
        }
    }

    private static void line(List<Piece> p, String block, double x1, double y1, double x2, double y2,
                             double z, double width, double depth, boolean light) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // The box's length lies along local y and is rotated about z by atan2(−dx, dy), which
        // turns +y onto the segment's direction; a rightward segment gets −90°. The extra 0.06
        // lets joined segments overlap.
        turn(p, block, (x1 + x2) / 2.0, (y1 + y2) / 2.0, z, width, Math.hypot(dx, dy) + 0.06, depth,
                0.0, 0.0, Math.toDegrees(Math.atan2(-dx, dy)), light);
    }

    private static void box(List<Piece> p, String block, double x, double y, double z,
                            double sx, double sy, double sz) {
        turn(p, block, x, y, z, sx, sy, sz, 0.0, 0.0, 0.0, false);
    }

    private static void turn(List<Piece> p, String block, double x, double y, double z, double sx,
                             double sy, double sz, double rx, double ry, double rz, boolean light) {
        p.add(new Piece(block, new Vec3(x, y, z), new Vec3(sx, sy, sz), rx, ry, rz, light));
    }

    private static void spawn(ServerLevel level, String rootTag, Placed part, int width, int height) {
        Piece p = part.piece;
        Frame frame = part.frame;
        // Pitch is always written as 0 and the joint pitch goes into the transformation instead.
        // Non-luminous pieces get reduced sky and block light, luminous ones full brightness, and
        // width and height set the display's culling box.
        Cmd.run(level,
                "summon minecraft:block_display %.4f %.4f %.4f "
                        + "{Tags:[\"chaos_part\",\"%s\",\"%s%s\",\"%s_part%d\"],"
                        + "Rotation:[%.3ff,%.3ff],teleport_duration:2,view_range:4f,width:%df,"
                        + "height:%df,shadow_radius:0f,brightness:{sky:%d,block:%d},"
                        + "block_state:{Name:\"%s\"},transformation:%s}",
                frame.origin.x, frame.origin.y, frame.origin.z, rootTag, rootTag, part.group,
                rootTag, part.index, frame.yaw, 0.0F, width, height, p.luminous ? 15 : 10,
                p.luminous ? 15 : 6, p.block, transformString(transform(p, frame.pitch)));
    }

    private static Vector3f vector(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /** Builds the display transformation so its geometric centre matches [Piece.center]. */
    private static Transform transform(Piece p, double jointPitch) {
        // Euler rotation of the piece as a quaternion, then an X rotation for the joint's bend.
        double ax = Math.toRadians(p.rx) / 2.0;
        // Half angles are used because a quaternion encodes half of each rotation.
        double ay = Math.toRadians(p.ry) / 2.0;
        double az = Math.toRadians(p.rz) / 2.0;
        double cx = Math.cos(ax);
        double sx = Math.sin(ax);
        double cy = Math.cos(ay);
        double sy = Math.sin(ay);
        double cz = Math.cos(az);
        double sz = Math.sin(az);
        // Combines the three axis rotations as Z·Y·X, so a point is turned about x first, then y,
        // then z.
        double qx = cz * cy * sx - sz * sy * cx;
        double qy = cz * sy * cx + sz * cy * sx;
        double qz = sz * cy * cx - cz * sy * sx;
        double qw = cz * cy * cx + sz * sy * sx;

        double angle = Math.toRadians(jointPitch);
        double sa = Math.sin(angle / 2.0);
        double ca = Math.cos(angle / 2.0);
        double oldX = qx;
        double oldY = qy;
        double oldZ = qz;
        double oldW = qw;
        // Left-multiplies by a rotation about x by the joint pitch, so the bend is applied after
        // the piece's own rotation; positive pitch turns +z downward, matching the game's pitch
        // sign.
        qx = ca * oldX + sa * oldW;
        qy = ca * oldY - sa * oldZ;
        qz = ca * oldZ + sa * oldY;
        qw = ca * oldW - sa * oldX;

        double x = p.size.x / 2.0;
        double y = p.size.y / 2.0;
        double z = p.size.z / 2.0;
        // Rotates the half-size vector by the quaternion, giving where the unit block's centre
        // lands after scaling and left rotation.
        double tx = 2.0 * (qy * z - qz * y);
        double ty = 2.0 * (qz * x - qx * z);
        double tz = 2.0 * (qx * y - qy * x);
        double hx = x + qw * tx + qy * tz - qz * ty;
        double hy = y + qw * ty + qz * tx - qx * tz;
        double hz = z + qw * tz + qx * ty - qy * tx;
        // Only the joint pitch moves the centre, since the piece's own Euler rotation spins it
        // about its centre; the x-axis rotation here matches the quaternion applied above.
        Vec3 center = new Vec3(
                p.center.x,
                p.center.y * Math.cos(angle) - p.center.z * Math.sin(angle),
                p.center.y * Math.sin(angle) + p.center.z * Math.cos(angle));
        // Subtracting the rotated half-size puts the block's centre at the rotated piece centre;
        // with no rotation a piece centred at (0, −0.12, −0.80) and sized (4.10, 2.35, 3.40) gets
        // translation (−2.05, −1.295, −2.50).
        return new Transform(center.subtract(hx, hy, hz), qx, qy, qz, qw, p.size);
    }

    private static String transformString(Transform t) {
        // Locale.ROOT keeps the decimal separator a dot, which the command's number syntax
        // requires whatever the server's default locale is.
        return String.format(Locale.ROOT,
                "{translation:[%.5ff,%.5ff,%.5ff],left_rotation:[%.6ff,%.6ff,%.6ff,%.6ff],"
                        + "scale:[%.5ff,%.5ff,%.5ff],right_rotation:[0f,0f,0f,1f]}",
                t.translation.x, t.translation.y, t.translation.z, t.qx, t.qy, t.qz, t.qw,
                t.size.x, t.size.y, t.size.z);
    }

    private static void validateTag(String tag) {
        // Restricting tags to 1–96 letters, digits and _ . + − keeps them from adding quotes,
        // commas, brackets or spaces to the command strings they are inserted into.
        if (tag == null || !tag.matches("[A-Za-z0-9_.+-]{1,96}")) {
            throw new IllegalArgumentException("Dread model needs a safe unique entity tag");
        }
    }

    private static void validate(String tag, Vec3 p, float yaw) {
        validateTag(tag);
        // Non-finite coordinates or yaw would produce formatted numbers the summon command cannot
        // parse and would poison every derived joint position.
        if (p == null || !Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)
                || !Float.isFinite(yaw)) {
            throw new IllegalArgumentException("Dread model position and yaw must be finite");
        }
    }
}
