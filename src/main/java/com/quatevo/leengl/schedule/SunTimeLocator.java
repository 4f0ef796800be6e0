/*
 * Finds the device's location on its own Looper thread and stores today's sunrise, sunset, dawn
 * and dusk in static fields any caller can read. ensureStarted creates and starts a new instance
 * only when none is running and a context was given through setContext. run prepares the looper
 * and handler, then refreshLocation either ends at once or requests GPS and network updates under
 * a 30-second timeout. finish ends the lookup on any path: it stops the timer and the updates,
 * posts message 1 to the handler, and clears instance so a later ensureStarted can start over.
 */
package com.quatevo.leengl.schedule;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Timer;

public class SunTimeLocator extends Thread implements LocationListener {
	/**
	 * Created in run, so it is null until the locator thread has started.
	 */
	static Handler handler;
	static Looper looper;
	/**
	 * Static, so a fix outlives its instance and is still seen by later lookups and by isLocated.
	 */
	private static boolean located = false;
	/**
	 * Must be set through setContext before ensureStarted does anything; isPermitted also reads
	 * it.
	 */
	private static Context appContext = null;
	private static SunTimeLocator instance = null;
	/**
	 * fixProvider names the provider whose fix produced the stored times.
	 */
	private String gpsProvider, networkProvider, fixProvider;
	private LocationManager locationManager;
	private Timer timeout;
	/**
	 * System.nanoTime at the start of the lookup, used for the 30-second cutoff in
	 * onLocationChanged.
	 */
	private long startNs;
	private SharedPreferences prefs;
	/**
	 * null until a fix arrives, and left null when SunTimeCalculator finds no such event for that
	 * place.
	 */
	private static TimeOfDay sunrise, sunset, dawn, dusk;

	public SunTimeLocator(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Does nothing while a lookup runs or before setContext; the new thread executes run().
	 */
	public static void ensureStarted() {
		if (instance == null && appContext != null) {
			instance = new SunTimeLocator(appContext);
			instance.start();
		}
	}

	public static void setContext(Context context) {
		appContext = context;
	}

	/**
	 * Returns false when neither GPS nor network is among the given providers.
	 */
	private boolean selectProviders(List<String> providers) {
		gpsProvider = null;
		networkProvider = null;
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			gpsProvider = LocationManager.GPS_PROVIDER;
		}
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			networkProvider = LocationManager.NETWORK_PROVIDER;
		}
		return gpsProvider != null || networkProvider != null;
	}

	public static void halt() {
		if (instance == null)
			return;
		// Pending messages go first, so they don't take finish's message 1 with them.
		handler.removeCallbacksAndMessages(null);
		instance.finish();
	}

	public static boolean isLocated() {
		return located;
	}

	public static boolean isRunning() {
		return instance != null;
	}

	public static TimeOfDay getSunrise() {
		return sunrise;
	}

	public static TimeOfDay getDawn() {
		return dawn;
	}

	public static TimeOfDay getSunset() {
		return sunset;
	}

	public static TimeOfDay getDusk() {
		return dusk;
	}

	private void refreshLocation() {
		startNs = System.nanoTime();
		// The start time of the previous lookup; 7200000000000 ns is two hours.
		long lastStart = prefs.getLong("calculationStartTime", 0);
		// Skip the lookup if a fix was already made within the last two hours
		if (startNs - lastStart < 7200000000000L && located) {
			finish();
			return;
		}

		// Android 6 and later grant location at run time: refused, the lookup ends without a fix
		// and the phases stay as they are.
		if (!isPermitted(Manifest.permission.ACCESS_FINE_LOCATION)
				&& !isPermitted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			finish();
			return;
		}

		// Recorded before asking for updates, so a lookup that starts counts even if it never gets
		// a fix.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("calculationStartTime", startNs);
		editor.commit();

		// Only providers that are currently enabled are listed.
		List<String> providers = locationManager.getProviders(true);
		if (selectProviders(providers)) {
			requestUpdates();
			startTimeout();
		} else {
			// Without any provider there is nothing to wait for.
			finish();
		}

	}

	private static boolean isPermitted(String permission) {
		return appContext.checkPermission(permission, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}

	private void requestUpdates() {
		if (locationManager == null) {
			return;
		}

		if (networkProvider != null) {
			// At most one update per 10000 ms with no minimum distance; requested from the locator
			// thread, so callbacks arrive on its looper.
			locationManager.requestLocationUpdates(networkProvider, 10000, 0,
					this);
		}

		if (gpsProvider != null) {
			locationManager.requestLocationUpdates(gpsProvider, 10000, 0, this);
		}
	}

	/**
	 * Can be called from the Timer thread, the locator thread or a halt caller; each step skips an
	 * absent timer, manager or handler.
	 */
	final void finish() {
		cancelTimeout();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (handler != null) {
			// At the front of the queue, so it is handled ahead of any pending message.
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 1));
		}
		instance = null;
	}

	private void startTimeout() {
		timeout = new Timer();
		// 1000 * 30 ms is the 30-second wait for a fix.
		timeout.schedule(new LocationTimeoutTask(this), 1000 * 30);
	}

	private void cancelTimeout() {
		if (timeout == null) {
			return;
		}
		timeout.cancel();
		timeout.purge();
		timeout = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix was found: the countdown starts again, so the lookup still ends when no later fix
		// comes, and a later fix may replace this one until then.
		cancelTimeout();
		startTimeout();

		// && binds tighter than ||, so the last clause means network to GPS. A fix is taken when
		// none is stored, when either provider is unknown, when it comes from the stored provider,
		// or when GPS replaces network; a network fix never replaces a GPS one.
		if (!located || fixProvider == null || location.getProvider() == null
				|| fixProvider.equals(location.getProvider())
				|| fixProvider.equals(LocationManager.NETWORK_PROVIDER)
				&& location.getProvider().equals(LocationManager.GPS_PROVIDER)) {

			sunrise = SunTimeCalculator.sunrise(location.getLongitude(),
					location.getLatitude());
			dawn = SunTimeCalculator.dawn(location.getLongitude(),
					location.getLatitude());
			sunset = SunTimeCalculator.sunset(location.getLongitude(),
					location.getLatitude());
			dusk = SunTimeCalculator.dusk(location.getLongitude(),
					location.getLatitude());
			located = true;
			fixProvider = location.getProvider();
		}

		// 30000000000 ns is 30 seconds from the lookup's start; a fix after that ends the lookup
		// even though the timer was just restarted.
		if (System.nanoTime() - startNs >= 30000000000L) {
			finish();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * The looper must exist before refreshLocation, since location updates are delivered on it;
	 * Looper.loop then keeps this thread serving that queue.
	 */
	public void run() {
		Looper.prepare();
		looper = Looper.myLooper();
		handler = new LocatorHandler(looper);
		refreshLocation();
		Looper.loop();
	}
}
