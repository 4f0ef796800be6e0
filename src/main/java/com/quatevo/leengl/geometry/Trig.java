/*
 * Converts between degrees and the radians java.lang.Math uses, computing in double and narrowing
 * each result to float.
 */
package com.quatevo.leengl.geometry;

/**
 * Float trigonometry in degrees.
 */
public final class Trig {

	private Trig() {
	}

	public static float sin(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}

	public static float cos(float degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}

	public static float tan(float degrees) {
		return (float) Math.tan(Math.toRadians(degrees));
	}

	/**
	 * As with Math.asin and Math.acos, an input outside -1..1 gives NaN.
	 */
	public static float asin(float value) {
		return (float) Math.toDegrees(Math.asin(value));
	}

	public static float acos(float value) {
		return (float) Math.toDegrees(Math.acos(value));
	}

	public static float atan(float value) {
		return (float) Math.toDegrees(Math.atan(value));
	}
}
