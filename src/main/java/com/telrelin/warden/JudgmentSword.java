package com.telrelin.warden;

import com.telrelin.airraid.Cmd;
import com.telrelin.airraid.DisplayModels;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Judgment Sword: a sword model built from block displays, which can be posed
 * (rotated about the X axis and scaled) with interpolation and removed again.
 */
public final class JudgmentSword {

    private final ServerLevel level;
    private final List<DisplayModels.Part> parts = DisplayModels.JUDGMENT_SWORD;
    private final UUID[] ids;

    public JudgmentSword(ServerLevel level, double x, double y, double z, float hiltYawDeg) {
        this.level = level;
        // ids[i] always belongs to parts.get(i); pose relies on that matching index.
        ids = new UUID[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            ids[i] = UUID.randomUUID();
            DisplayModels.Part p = parts.get(i);
            long hi = ids[i].getMostSignificantBits(), lo = ids[i].getLeastSignificantBits();
            boolean glow = DisplayModels.isLight(p.block());
            Cmd.run(level, "summon minecraft:block_display %.3f %.3f %.3f {UUID:[I;%d,%d,%d,%d],Tags:[\"chaos_part\"],Rotation:[%.2ff,0f],view_range:8f,width:80f,height:80f,%sblock_state:{Name:\"%s\"},transformation:%s}",
                    x, y, z, (int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo,
                    hiltYawDeg, glow ? "brightness:{sky:15,block:15}," : "", p.block(), transform(p, 0, 0.01));
        }
    }

    /** Animate the sword to an angle (degrees about the X axis) and a uniform scale. */
    public void pose(double angleDeg, double scale, int ticks) {
        for (int i = 0; i < parts.size(); i++)
            Cmd.run(level, "data merge entity %s {start_interpolation:0,interpolation_duration:%d,transformation:%s}",
                    ids[i], ticks, transform(parts.get(i), angleDeg, scale));
    }

    public void remove() {
        for (UUID id : ids) Cmd.run(level, "kill %s", id);
    }

    /** Full transform: the part's model yaw, then rotation about the X axis. */
    private static String transform(DisplayModels.Part p, double angleDeg, double scale) {
        double ha = Math.toRadians(p.yawDeg()) / 2;
        double[] qy = {0, Math.sin(ha), 0, Math.cos(ha)};
        // yaw rotates about the part centre: translation = centre - yawMatrix(size/2)
        double yr = Math.toRadians(p.yawDeg());
        // The display's block origin is its corner, so half the size is turned by the yaw and then
        // subtracted from the part centre to keep the yaw pivoting on the centre.
        double px = p.sx() / 2, pz = p.sz() / 2;
        double rx = px * Math.cos(yr) + pz * Math.sin(yr);
        double rz = -px * Math.sin(yr) + pz * Math.cos(yr);
        double tx = (p.cx() - rx) * scale;
        // Y needs no yaw correction because yaw turns only in the XZ plane.
        double ty = (p.cy() - p.sy() / 2) * scale;
        double tz = (p.cz() - rz) * scale;
        // rotate the pivot point by the X axis rotation
        double ax = Math.toRadians(angleDeg) / 2;
        double[] qx = {Math.sin(ax), 0, 0, Math.cos(ax)};
        // The translation is rotated by the same X rotation as the block, so the whole model turns
        // about the sword origin.
        double[] rt = rotate(qx, tx, ty, tz);
        // left_rotation = qx ⊗ qy
        double[] q = mul(qx, qy);
        return String.format(Locale.ROOT,
                "{left_rotation:[%.5ff,%.5ff,%.5ff,%.5ff],right_rotation:[0f,0f,0f,1f],translation:[%.3ff,%.3ff,%.3ff],scale:[%.3ff,%.3ff,%.3ff]}",
                q[0], q[1], q[2], q[3], rt[0], rt[1], rt[2], p.sx() * scale, p.sy() * scale, p.sz() * scale);
    }

    /**
     * This is the Hamilton product for quaternions stored as [x, y, z, w].
     */
    private static double[] mul(double[] a, double[] b) {
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    /**
     * This turns the vector by the unit quaternion q using v + w·c + q×c, where c = 2(q×v).
     */
    private static double[] rotate(double[] q, double vx, double vy, double vz) {
        double x = q[0], y = q[1], z = q[2], w = q[3];
        double cx = 2 * (y * vz - z * vy), cy = 2 * (z * vx - x * vz), cz = 2 * (x * vy - y * vx);
        return new double[]{vx + w * cx + (y * cz - z * cy), vy + w * cy + (z * cx - x * cz),
                vz + w * cz + (x * cy - y * cx)};
    }
}
