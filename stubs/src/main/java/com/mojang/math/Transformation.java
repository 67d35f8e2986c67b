// Stand-in for the host class com.mojang.math.Transformation.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Translation, left rotation, scale and right rotation of a display. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
    public static Transformation identity() {
        return new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    }
}
