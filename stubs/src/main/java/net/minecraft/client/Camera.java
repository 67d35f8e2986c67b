// Stand-in for the host class net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The view point: the local player's eyes and look direction. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera; yaw and pitch in degrees, as the entity stores them. */
    public void setup(Vec3 eye, float yaw, float pitch) {
        position = eye;
        rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0);
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
