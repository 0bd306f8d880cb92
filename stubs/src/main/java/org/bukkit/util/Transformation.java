// Stand-in for the Bukkit API: a display's transformation; only the translation is kept.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = new Vector3f(translation);
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }
}
