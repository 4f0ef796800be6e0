/*
 * Static clock that yields a level ramping up to amplitude and back down over a random period,
 * plus a sign that flips with every new period. advance must run before level or direction, since
 * it measures the elapsed time and starts a new cycle once the current one has ended.
 */
package com.quatevo.leengl.schedule;

import android.os.SystemClock;

import com.quatevo.leengl.math.MathUtil;

public final class PulseClock {

	private static long lastStart;
	private static long elapsed;
	private static int riseDuration, period, phase = -1;
	private static float amplitude = 1, floor;

	public static void advance() {
		long now = SystemClock.uptimeMillis();
		elapsed = now - lastStart;
		// period starts at 0, so the first call always begins a cycle and flips phase from -1 to
		// 1.
		if (elapsed >= period) {
			lastStart = now;
			elapsed = 0;
			// Each cycle lasts randomInt(90000, 300000) milliseconds, and its rise lasts at least
			// 9000 ms.
			period = MathUtil.randomInt(90000, 300000);
			riseDuration = MathUtil.randomIndex(period);
			if (riseDuration < 9000)
				riseDuration = 9000;
			phase *= -1;
		}
	}

	public static float level() {
		// Rises linearly from 0 to 1 over riseDuration, then falls back toward 0 by the end of the
		// period. Example: period 100000, rise 20000 and elapsed 60000 give 1 - 40000/80000 = 0.5.
		float v = elapsed < riseDuration ? (float) elapsed / (float) riseDuration
				: 1F - (float) (elapsed - riseDuration)
						/ (float) (period - riseDuration);
		return amplitude * Math.max(v, floor);
	}

	public static int direction() {
		return phase;
	}
}
