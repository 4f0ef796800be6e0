package com.quatevo.wallpaper.leopard.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.quatevo.leengl.schedule.SunTimeLocator;
import com.quatevo.leengl.schedule.TimeOfDay;
import com.quatevo.leengl.wallpaper.GlRecorder;
import com.quatevo.leengl.wallpaper.LeenWallpaperService.LeenEngine;
import com.quatevo.leengl.wallpaper.QuadList;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The day_time_mode preference run through the wallpaper's engine, renderer and frames: fixed
 * phases, phases from the four times of the settings, and phases from the location's sun times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class DayPhaseTest {
    /**
     * Ordered from dawn to night, matching the starts asserted below.
     */
    private static final State[] PHASES = {State.RISING, State.PAUSED, State.FLASHING,
            State.HIDDEN, State.DIMMING, State.FADING, State.STARTING, State.SHOWN};
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private LeenEngine engine;
    private SurfaceHolder holder;
    private TimeZone zone;
    /**
     * Each fix adds a minute to this.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // TimeOfDay and the sun times are read in UTC. The JVM-wide default is restored in
        // tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Frames are counted from this test only.
        GlRecorder.clear();
    }

    @After
    public void tearDown() {
        if (engine != null) {
            // Stops the engine and its GL thread, so they do not keep drawing into the shared
            // recorder.
            engine.onSurfaceDestroyed(holder);
            engine.onDestroy();
        }
        TimeZone.setDefault(zone);
    }

    private void start(String mode) throws Exception {
        // commit writes synchronously, so the engine reads the mode when it is first shown.
        prefs.edit().putString("day_time_mode", mode).commit();
        engine = (LeenEngine) Robolectric.setupService(LeopardService.class).onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        LeopardRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
        // Asked on the GL thread, which loads the textures.
        await(() -> {
            // Runs on the GL thread and waits up to 10 s. A failure or timeout fails the test. A
            // false result makes await queue another check.
            FutureTask<Boolean> ready = new FutureTask<>(() -> {
                Object scene = ReflectionHelpers.getField(renderer, "scene");
                QuadList layers = scene == null ? null : ReflectionHelpers.getField(scene, "drawables");
                // The scene and its layer list may be missing or empty until they are built.
                return layers != null && !layers.isEmpty() && layers.allReady();
            });
            renderer.getSurfaceView().queueEvent(ready);
            try {
                return ready.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        frames(100);
    }

    /** Sets the mode as the settings screen does; the engine applies it when shown again. */
    private void mode(String mode) throws Exception {
        prefs.edit().putString("day_time_mode", mode).commit();
        engine.onVisibilityChanged(true);
        frames(100);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // 1000 tries 10 ms apart is about 10 s. The final check makes a timeout fail rather than
        // hang.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Lets time pass on the scene's clock and waits for a few frames drawn after that. */
    private static void frames(long millis) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        int seen = GlRecorder.frames().size();
        // At least four frames must come after the advance. The last of them may still be drawing.
        await(() -> GlRecorder.frames().size() > seen + 3);
    }

    private static int minutes(TimeOfDay t) {
        // Minutes since midnight, from 0 to 1439.
        return t.hour * 60 + t.minute;
    }

    private static String clock(int minutes) {
        // Wraps past midnight: -30 gives "23:30".
        minutes = Math.floorMod(minutes, 1440);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The phase whose span holds the clock, worked out apart from the scene's own code. */
    private static State phaseNow() {
        int now = minutes(TimeOfDay.now());
        for (State s : PHASES) {
            // A span across midnight wraps too: 22:00 to 06:00 is floorMod(360 - 1320, 1440) = 480
            // minutes.
            int start = minutes(s.getStart()), length = Math.floorMod(minutes(s.getEnd()) - start, 1440);
            // Start is inclusive and end exclusive. Null if no span holds the time.
            if (Math.floorMod(now - start, 1440) < length)
                return s;
        }
        return null;
    }

    @Test
    public void fixedModesPinOnePhase() throws Exception {
        start("night");
        String[] modes = {"sunrise", "day", "sunset", "night"};
        State[] pinned = {State.PAUSED, State.HIDDEN, State.FADING, State.SHOWN};
        for (int i = 0; i < modes.length; i++) {
            mode(modes[i]);
            // A minute passes and the pinned phase must not move.
            frames(60000);
            assertSame(modes[i], pinned[i], StateManager.getCurrent());
        }
    }

    @Test
    public void autoBuildsEightPhasesFromTheFourTimesAndFollowsTheClock() throws Exception {
        // Dawn 50 minutes ago and day in 70 minutes: three 40-minute steps, now in the second.
        int now = minutes(TimeOfDay.now());
        // Dawn to day is 120 minutes: RISING at -50, PAUSED at -10, FLASHING at +30, HIDDEN at
        // +70.
        prefs.edit().putString("dawn_time", clock(now - 50)).putString("day_time", clock(now + 70))
                .putString("dusk_time", clock(now + 300)).putString("night_time", clock(now + 360))
                .commit();
        start("auto");
        assertEquals(clock(now - 50), State.RISING.getStart().format(false));
        assertEquals(clock(now - 10), State.PAUSED.getStart().format(false));
        assertEquals(clock(now + 30), State.FLASHING.getStart().format(false));
        assertEquals(clock(now + 70), State.HIDDEN.getStart().format(false));
        // Dusk to night is 60 minutes in steps of 20, so FADING starts at +320.
        assertEquals(clock(now + 320), State.FADING.getStart().format(false));
        assertEquals(clock(now + 360), State.SHOWN.getStart().format(false));
        // SHOWN ends at dawn, wrapping past midnight.
        assertEquals(clock(now - 50), State.SHOWN.getEnd().format(false));
        assertSame(State.PAUSED, StateManager.getCurrent());

        // Now the evening: dusk 15 minutes ago and night in 75, halfway through the first step.
        prefs.edit().putString("dusk_time", clock(now - 15)).putString("night_time", clock(now + 75))
                .putString("dawn_time", clock(now + 300)).putString("day_time", clock(now + 360))
                .commit();
        mode("auto");
        assertSame(State.DIMMING, StateManager.getCurrent());
        // The tints are blended from the day's white towards the sunset's orange.
        List<List<GlRecorder.Draw>> frames = GlRecorder.frames();
        boolean blended = false;
        // The last frame may still be drawing, so the one before it is read.
        for (GlRecorder.Draw d : frames.get(frames.size() - 2)) {
            float[] hue = (float[]) d.uniforms.get("hueColor");
            // A green strictly between 0.75 and 0.95 counts as a blend. Draws without hueColor are
            // skipped.
            blended |= hue != null && hue[1] > 0.75f && hue[1] < 0.95f;
        }
        assertTrue(blended);
    }

    @Test
    public void gpsSetsPhasesFromTheSunTimesOfTheFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The last lookup was three hours ago, so a new one is made.
        prefs.edit().putLong("calculationStartTime", System.nanoTime() - 3 * 3600000000000L)
                .commit();
        start("gps");
        LocationManager lm = RuntimeEnvironment.getApplication()
                .getSystemService(LocationManager.class);
        // The locator must be listening before any fix is sent.
        await(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Far east and far west; in UTC their days run across midnight.
        double[][] places = {{151.21, -33.87}, {-150.0, 20.0}};
        for (double[] place : places) {
            fix(lm, place[0], place[1]);
            TimeOfDay dawn = SunTimeLocator.getDawn(), rise = SunTimeLocator.getSunrise();
            TimeOfDay set = SunTimeLocator.getSunset(), dusk = SunTimeLocator.getDusk();
            assertEquals(dawn.format(false), State.RISING.getStart().format(false));
            // HIDDEN starts one and a half twilights after dawn. A 30-minute twilight puts it at
            // dawn + 45, and integer division floors odd halves.
            int twilight = Math.floorMod(minutes(rise) - minutes(dawn), 1440);
            assertEquals(clock(minutes(dawn) + twilight * 3 / 2),
                    State.HIDDEN.getStart().format(false));
            // The evening starts half its twilight before sunset, e.g. 14.5 minutes: 19:50:30.
            int evening = Math.floorMod(minutes(dusk) - minutes(set), 1440);
            // Worked in seconds, then floored to the minute. floorDiv stays right below zero: set
            // 00:05 with a 29-minute evening gives -570 s, then -10 minutes, then "23:50".
            assertEquals(clock(Math.floorDiv(minutes(set) * 60 - evening * 30, 60)),
                    State.DIMMING.getStart().format(false));
            assertEquals(set.format(false), State.FADING.getStart().format(false));
            assertEquals(dusk.format(false), State.SHOWN.getStart().format(false));
            assertEquals(dawn.format(false), State.SHOWN.getEnd().format(false));
            assertSame(phaseNow(), StateManager.getCurrent());
        }

        // A day and place with civil dawn but no civil dusk: the scene keeps to the day.
        ReflectionHelpers.setStaticField(SunTimeLocator.class, "dusk", null);
        mode("gps");
        frames(6000);
        assertSame(State.HIDDEN, StateManager.getCurrent());

        // At a pole the sun neither rises nor sets, and the scene stays at night.
        fix(lm, 0.0, 89.99);
        assertNull(SunTimeLocator.getSunrise());
        assertSame(State.SHOWN, StateManager.getCurrent());

        // Leaving the mode ends the lookup and its thread.
        Thread locator = ReflectionHelpers.getStaticField(SunTimeLocator.class, "instance");
        mode("day");
        assertFalse(SunTimeLocator.isRunning());
        locator.join(5000);
        assertFalse(locator.isAlive());
    }

    private void fix(LocationManager lm, double longitude, double latitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Fixes come a minute apart, as the locator asks for at most one each ten seconds.
        fixTime += 60000;
        location.setTime(fixTime);
        // The same instant in nanoseconds.
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        Object[] before = sunTimes();
        shadowOf(lm).simulateLocation(location);
        // Fails unless at least one of the four times changes, so each place must give new sun
        // times.
        await(() -> !Arrays.equals(before, sunTimes()));
        // The scene looks at the locator at most every five seconds.
        frames(6000);
    }

    private static Object[] sunTimes() {
        return new Object[] {SunTimeLocator.getDawn(), SunTimeLocator.getSunrise(),
                SunTimeLocator.getSunset(), SunTimeLocator.getDusk()};
    }
}
