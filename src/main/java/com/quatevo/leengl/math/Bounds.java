package com.quatevo.leengl.math;

/**
 * A rectangle in scene units; top and bottom keep the order the caller gives them.
 */
public class Bounds {
	public float left, top, right, bottom;

	public Bounds(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Copies the four values, so the two rectangles share no state afterwards.
	 */
	public Bounds(Bounds other) {
		this(other.left, other.top, other.right, other.bottom);
	}

	/**
	 * Negative when right is less than left; for example, 2..5 gives 3.
	 */
	public float getWidth() {
		return right - left;
	}
}
