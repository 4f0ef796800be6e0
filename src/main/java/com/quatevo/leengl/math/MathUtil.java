package com.quatevo.leengl.math;

import java.util.Random;

/**
 * Random numbers for the scene from one shared source; int ranges include both ends.
 */
public final class MathUtil {
	/**
	 * Shared by every caller; reseed swaps it for a new instance.
	 */
	private static Random random = new Random();

	private MathUtil() {
	}

	/**
	 * A new seed from the clock.
	 */
	public static void reseed() {
		random = new Random();
	}

	/**
	 * An int in [min, max].
	 */
	public static int randomInt(int min, int max) {
		// max must be at least min, or nextInt throws; for example, (2, 4) gives 2, 3 or 4.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * An int in [0, n), or 0 when n is not positive.
	 */
	public static int randomIndex(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	/**
	 * A float between min and max; min may be the larger.
	 */
	public static float randomFloat(float min, float max) {
		// Lies in [min, max), or (max, min] when min is the larger.
		return min + random.nextFloat() * (max - min);
	}
}
