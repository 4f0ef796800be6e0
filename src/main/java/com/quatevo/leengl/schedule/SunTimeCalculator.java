/*
 * Computes today's sunrise, sunset and civil dawn and dusk for a longitude and latitude, returning
 * them as local TimeOfDay values, or null when the sun does not reach the required zenith that
 * day. compute approximates the sun's position from the day of the year, working with angles in
 * degrees, and toTime turns the resulting UTC hour into the device's time zone.
 */
package com.quatevo.leengl.schedule;

import com.quatevo.leengl.geometry.Trig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class SunTimeCalculator {

	public static TimeOfDay sunrise(double longitude, double latitude) {
		return compute(longitude, latitude, true, false);
	}

	private static TimeOfDay compute(double longitude, double latitude,
			boolean isDawnTime, boolean civil) {
		// Civil twilight uses a zenith of 96 degrees, while sunrise and sunset use 90.833.
		float zenith = civil ? 96.0f : 90.833f;

		int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

		// Turns longitude into an hour offset, at 15 degrees per hour.
		float lngHr = (float) longitude / 15.0f;
		// Approximate time of the event as a fractional day, starting from a 6 h or 18 h guess.
		// Example: day 100 at longitude 30 (lngHr 2) gives 100 + 4/24 for dawn.
		float tDawn = day + ((6.0f - lngHr) / 24.0f);
		float tDusk = day + ((18.0f - lngHr) / 24.0f);
		float t = isDawnTime ? tDawn : tDusk;

		// m is the sun's mean anomaly and l its true longitude, which is then wrapped into 0 to
		// 360.
		float m = (0.9856f * t) - 3.289f;
		float l = m + (1.916f * Trig.sin(m)) + (0.020f * Trig.sin(m * 2.0f))
				+ 282.634f;
		l = wrap360(l);

		float RA = Trig.atan(0.91764f * Trig.tan(l));
		RA = wrap360(RA);

		// atan loses the quadrant, so RA is moved into the same 90-degree quadrant as l and then
		// turned into hours.
		double lQuadrant = Math.floor(l / 90.0) * 90.0;
		float RAQuadrant = (float) Math.floor(RA / 90.0) * 90.0f;
		RA += (float) lQuadrant - RAQuadrant;
		RA /= 15.0f;

		float sinDec = 0.39782f * Trig.sin(l);
		float cosDec = Trig.cos(Trig.asin(sinDec));

		float cosH = (Trig.cos(zenith) - (sinDec * Trig.sin((float) latitude)))
				/ (cosDec * Trig.cos((float) latitude));

		// Out of range means the sun never reaches this zenith at this latitude today, so there is
		// no event.
		if (cosH > 1.0f || cosH < -1.0f)
			return null;

		// Dawn events take the hour angle as 360 minus acos, dusk events take acos itself, both
		// divided into hours.
		float H = isDawnTime ? (360.0f - Trig.acos(cosH)) / 15.0f : Trig.acos(cosH)
				/ 15.0f;

		// Local mean time of the event, then shifted by longitude to UTC and wrapped into 0 to 24.
		t = H + RA - (0.06571f * t) - 6.622f;
		float localT = t - lngHr;
		float UTC = wrap24(localT);
		return toTime(UTC);
	}

	/**
	 * Builds today's date at the UTC hour and minute, parses it as GMT, and reads hour and minute
	 * back in the default time zone. Example: 6.5 is 06:30 UTC. A parse failure yields midnight.
	 */
	private static TimeOfDay toTime(float t) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		int hour = (int) Math.floor(t);
		int min = (int) Math.floor((t - (float) hour) * 60.0f);
		Calendar now = Calendar.getInstance();
		String dateStr = String.format("%04d-%02d-%02d %02d:%02d:00",
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DATE), hour, min);
		try {
			now.setTime(sdf.parse(dateStr));
		} catch (ParseException e) {
			return TimeOfDay.midnight();
		}
		return new TimeOfDay(now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE));
	}

	/**
	 * Loops instead of using %, so a finite value comes back in [0, 360); -30 becomes 330.
	 */
	private static float wrap360(float value) {
		while (value >= 360.0f) {
			value -= 360.0f;
		}
		while (value < 0.0f) {
			value += 360.0f;
		}
		return value;
	}

	public static TimeOfDay dawn(double longitude, double latitude) {
		return compute(longitude, latitude, true, true);
	}

	/**
	 * Same wrapping on hours: 25.5 becomes 1.5 and -1 becomes 23.
	 */
	private static float wrap24(float value) {
		while (value >= 24.0f) {
			value -= 24.0f;
		}
		while (value < 0.0f) {
			value += 24.0f;
		}
		return value;
	}

	public static TimeOfDay sunset(double longitude, double latitude) {
		return compute(longitude, latitude, false, false);
	}

	public static TimeOfDay dusk(double longitude, double latitude) {
		return compute(longitude, latitude, false, true);
	}
}
