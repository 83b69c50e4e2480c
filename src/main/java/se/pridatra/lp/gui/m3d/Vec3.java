package se.pridatra.lp.gui.m3d;

import se.pridatra.lp.util.MathUtil;

/**
 * This class represents a 3D vector.
 */
public class Vec3 {
    /**
     * The x coordinate for this vector.
     */
	public float x;

    /**
     * The y coordinate for this vector.
     */
	public float y;

    /**
     * The z coordinate for this vector.
     */
	public float z;

    /**
     * Copies the values of another vector into this vector.
     * @param v the vector to copy.
     */
	public final void set(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

    /**
     * Normalizes this vector.
     */
	public final void normalize() {
		// A zero vector divides by zero length and gives NaN components.
		float length = MathUtil.sqrtNewton(x * x + y * y + z * z, 12);
		x /= length;
		y /= length;
		z /= length;
	}
}
