/*
 * Tests that force the default time zone to UTC around each test, so TimeOfDay results from
 * SunTimeCalculator can be checked with plain UTC arithmetic. They cover solar noon and twilight
 * length at far east and far west longitudes, and null times in polar day and night for today's
 * declination. They also cover TimeOfDay's midnight wrapping, borrow and carry, and parse
 * fallback. Last, they check that the SunTimeLocator thread ends with no permission, with no
 * provider, and on halt after a fix. Its static located flag is reset around those tests because
 * it outlives a single test.
 */
package com.quatevo.leengl.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The sun times the GPS day mode rests on, for today's date, and the clock arithmetic of its
 * phases.
 */
@RunWith(RobolectricTestRunner.class)
public class SunTimeTest {
	/**
	 * Holds the zone found before each test, so the zone can be put back afterwards.
	 */
	private TimeZone zone;

	@Before
	public void inUtc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreZone() {
		// Restoring the zone keeps later tests in the same process unaffected by the forced UTC.
		TimeZone.setDefault(zone);
	}

	@Test
	public void solarNoonFollowsLongitudeFarEastAndFarWest() {
		// Sydney and a place at 150 W: the middle of the day lies within 17 minutes (the equation
		// of time) of 12:00 UTC less longitude / 15 hours, and civil twilight is under an hour.
		double[][] places = { { 151.21, -33.87 }, { -150.0, 20.0 } };
		// Each entry is longitude, then latitude, the order the calculator's methods take them.
		for (double[] p : places) {
			TimeOfDay dawn = SunTimeCalculator.dawn(p[0], p[1]);
			TimeOfDay rise = SunTimeCalculator.sunrise(p[0], p[1]);
			TimeOfDay set = SunTimeCalculator.sunset(p[0], p[1]);
			TimeOfDay dusk = SunTimeCalculator.dusk(p[0], p[1]);
			int day = span(rise, set);
			// Noon is the midpoint of sunrise and sunset, kept modulo 1440 so a day that runs past
			// midnight UTC still works.
			int noon = (minutes(rise) + day / 2) % 1440;
			// Longitude 151.21 gives 720 - 604.84 + 1440 = 1555.16, rounded to 1555, modulo 1440 =
			// 115, which is 01:55 UTC. Longitude -150 gives 2760 % 1440 = 1320, which is 22:00.
			int expected = (int) Math.round(720 - p[0] * 4 + 1440) % 1440;
			// Maps the difference into -720..719, so times on either side of midnight compare the
			// short way. For example, noon 1435 against expected 5 gives floorMod(2150, 1440) -
			// 720 = -10.
			int off = Math.floorMod(noon - expected + 720, 1440) - 720;
			assertTrue("noon " + clock(rise) + "-" + clock(set) + " at " + p[0], Math.abs(off) <= 17);
			assertTrue(span(dawn, rise) > 0 && span(dawn, rise) < 60);
			assertTrue(span(set, dusk) > 0 && span(set, dusk) < 60);
		}
	}

	@Test
	public void polarDayAndPolarNightHaveNoSunriseOrSunset() {
		int n = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
		// Approximates today's solar declination in degrees from the zero-based day number. Its
		// sign picks the pole that has the midnight sun.
		double declination = -Math.toDegrees(Math.asin(0.39779 * Math.cos(Math.toRadians(
				0.98565 * (n + 10) + 1.914 * Math.sin(Math.toRadians(0.98565 * (n - 2)))))));
		double sunPole = declination >= 0 ? 89.5 : -89.5;
		// Midnight sun: the sun stays above the horizon and above civil twilight.
		assertNull(SunTimeCalculator.sunrise(20.0, sunPole));
		assertNull(SunTimeCalculator.sunset(20.0, sunPole));
		assertNull(SunTimeCalculator.dawn(20.0, sunPole));
		assertNull(SunTimeCalculator.dusk(20.0, sunPole));
		// Within two degrees of an equinox no place has polar night.
		if (Math.abs(declination) > 2) {
			// The opposite pole is in polar night, so it has no sunrise or sunset either.
			assertNull(SunTimeCalculator.sunrise(20.0, -sunPole));
			assertNull(SunTimeCalculator.sunset(20.0, -sunPole));
		}
		// The equator always has a sunrise.
		assertNotNull(SunTimeCalculator.sunrise(20.0, 0.0));
	}

	@Test
	public void phaseSpansHoldTheirStartAndWrapAcrossMidnight() {
		TimeOfDay night = new TimeOfDay(22, 0), dawn = new TimeOfDay(8, 0);
		// The start of a span is inside it and the end is not, so 22:00 counts and 08:00 does not.
		assertTrue(new TimeOfDay(22, 0).isBetween(night, dawn, true));
		assertTrue(new TimeOfDay(23, 30).isBetween(night, dawn, true));
		// The 22:00 to 08:00 span crosses midnight, so 00:00 and 07:59:59 fall inside it.
		assertTrue(new TimeOfDay(0, 0).isBetween(night, dawn, true));
		assertTrue(new TimeOfDay(7, 59, 59).isBetween(night, dawn, true));
		assertFalse(new TimeOfDay(8, 0).isBetween(night, dawn, true));
		assertFalse(new TimeOfDay(12, 0).isBetween(night, dawn, true));
		assertTrue(new TimeOfDay(9, 0).isBetween(dawn, new TimeOfDay(10, 0), true));
		// A span that does not wrap, 08:00 to 10:00, excludes 23:00.
		assertFalse(new TimeOfDay(23, 0).isBetween(dawn, new TimeOfDay(10, 0), true));
		// differenceMillis measures forward from its second argument to its first, wrapping
		// midnight. From 22:00 to 08:00 is 10 hours, and from 23:00 to 01:00 is 2 hours.
		assertEquals(10 * 3600000L, TimeOfDay.differenceMillis(dawn, night));
		assertEquals(2 * 3600000L, TimeOfDay.differenceMillis(new TimeOfDay(1, 0), new TimeOfDay(23, 0)));
	}

	@Test
	public void timeArithmeticBorrowsAndCarries() {
		assertEquals("09:59:55", full(new TimeOfDay(10, 0, 0).addSeconds(-5)));
		assertEquals("09:00:00", full(new TimeOfDay(10, 0).addMinutes(-60)));
		// Subtracting past midnight wraps to the previous evening.
		assertEquals("23:55:00", full(new TimeOfDay(0, 0).addMinutes(-5)));
		// Subtracting 122 minutes borrows 2 hours and 2 minutes, giving 07:58.
		assertEquals("07:58:00", full(new TimeOfDay(10, 0).addMinutes(-122)));
		assertEquals("10:01:15", full(new TimeOfDay(10, 0).addSeconds(75)));
		// GPS mode starts the evening one step before sunset: 20:05 less 14.5 minutes.
		assertEquals("19:50:30", full(new TimeOfDay(20, 5).fromMillis(-870000)));
		// 3723000 ms is 1 hour, 2 minutes and 3 seconds.
		assertEquals("01:02:03", full(new TimeOfDay(0, 0).fromMillis(3723000)));
	}

	@Test
	public void aTimeWithoutItsHourGivesTheDefault() {
		// With the hour missing, the whole default 08:00 comes back, and the text's :30 is not
		// used.
		assertEquals("08:00", clock(TimeOfDay.parse(":30", 8, 0)));
	}

	@Test
	public void withLocationRefusedTheLocatorEndsWithoutAFix() throws Exception {
		// located is static and survives between tests, so it is cleared first for the assertions
		// to reflect this run.
		ReflectionHelpers.setStaticField(SunTimeLocator.class, "located", false);
		Thread locator = start(RuntimeEnvironment.getApplication());
		// The bounded join makes a stuck thread fail the isAlive check instead of hanging the
		// test.
		locator.join(5000);
		assertFalse(locator.isAlive());
		assertFalse(SunTimeLocator.isRunning());
		assertFalse(SunTimeLocator.isLocated());
	}

	@Test
	public void theLocatorEndsWithoutAProviderAndCountsDownPastAFirstFix() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Permission is granted but both providers are off, so the thread ends for lack of a
		// provider.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ReflectionHelpers.setStaticField(SunTimeLocator.class, "located", false);
		Thread locator = start(app);
		locator.join(5000);
		assertFalse(locator.isAlive());
		assertFalse(SunTimeLocator.isRunning());

		// One fix, and no later one: the 30 s countdown that ends the lookup still runs.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locator = start(app);
		// Waits up to 500 x 10 ms for the locator to register its GPS request, so the simulated
		// fix has a receiver.
		for (int i = 0; i < 500
				&& shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++)
			Thread.sleep(10);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(151.21);
		fix.setLatitude(-33.87);
		shadowOf(lm).simulateLocation(fix);
		for (int i = 0; i < 500 && !SunTimeLocator.isLocated(); i++)
			Thread.sleep(10);
		assertTrue(SunTimeLocator.isLocated());
		assertNotNull(ReflectionHelpers.getField(locator, "timeout"));
		// halt ends the lookup without waiting out the countdown.
		SunTimeLocator.halt();
		locator.join(5000);
		assertFalse(locator.isAlive());
		// Cleared again so later tests start without a fix.
		ReflectionHelpers.setStaticField(SunTimeLocator.class, "located", false);
	}

	/** As SunTimeLocator.ensureStarted, keeping the thread, which may end before that returns. */
	private static Thread start(Application app) {
		SunTimeLocator.setContext(app);
		SunTimeLocator locator = new SunTimeLocator(app);
		// Stored as the static instance, as ensureStarted stores the locator it starts.
		ReflectionHelpers.setStaticField(SunTimeLocator.class, "instance", locator);
		locator.start();
		return locator;
	}

	private static int minutes(TimeOfDay t) {
		return t.hour * 60 + t.minute;
	}

	private static int span(TimeOfDay from, TimeOfDay to) {
		// Forward distance in minutes, from 0 to 1439. From 23:50 to 00:10 gives floorMod(10 -
		// 1430, 1440) = 20.
		return Math.floorMod(minutes(to) - minutes(from), 1440);
	}

	private static String clock(TimeOfDay t) {
		// format(false) gives hours and minutes only, such as 08:00.
		return t.format(false);
	}

	private static String full(TimeOfDay t) {
		return String.format("%02d:%02d:%02d", t.hour, t.minute, t.second);
	}
}
