package com.quatevo.leengl.math;

/**
 * A point or offset in the plane; equal when both coordinates are equal.
 */
public class Vector2 {
	/**
	 * Public and mutable, so copy a vector before keeping one you don't own.
	 */
	public float x, y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2(Vector2 other) {
		this(other.x, other.y);
	}

	public static Vector2 zero() {
		return new Vector2();
	}

	/**
	 * Copies the values, so later changes to other do not show here.
	 */
	public void set(Vector2 other) {
		set(other.x, other.y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float distanceTo(Vector2 other) {
		return (float) Math.hypot(other.x - x, other.y - y);
	}

	/**
	 * True when this point has reached target, or passed it, moving along velocity: the way left
	 * to the target no longer points along the velocity.
	 */
	public boolean hasReached(Vector2 target, Vector2 velocity) {
		// For example, at (0,0) heading (1,0) to (2,0) gives 2, not reached; at (3,0) it gives -3,
		// reached. A zero velocity always counts as reached.
		return (target.x - x) * velocity.x + (target.y - y) * velocity.y <= 0f;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector2))
			return false;
		Vector2 other = (Vector2) o;
		// Float.compare makes NaN equal to NaN and 0 unequal to -0, which matches hashCode's
		// floatToIntBits.
		return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
