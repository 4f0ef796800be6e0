package com.quatevo.leengl.math;

/**
 * A direction or speed in the plane, such as the unit step a mover takes.
 */
public class Velocity2 extends Vector2 {

	/**
	 * Adds no state, and equals checks only for Vector2, so it equals a Vector2 with the same
	 * coordinates.
	 */
	public Velocity2(float x, float y) {
		super(x, y);
	}
}
