/*
 * Drives the wallpaper engine through the calls a host makes. It checks the results in the
 * renderer's and scene's fields, read by reflection, and in the activities started on the
 * application. Each test calls start first, which creates the engine, gives it a surface and waits
 * until the GL thread has applied the preferences. Touches and offsets are then fed to the engine
 * and followed by glDone, so each check runs after the GL thread has handled what they queued.
 * Preferences are written before start or before hideAndShow, the points at which the tests expect
 * them to be read.
 */
package com.quatevo.wallpaper.leopard.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.LeenWallpaperService.LeenEngine;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.wallpaper.leopard.lite.actors.LeopardActor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The wallpaper run as the host runs it: LeopardService's engine gets its surface, visibility,
 * offsets and touches through its own callbacks, and GLSurfaceView's GL thread drives the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class LeopardServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private LeenEngine engine;
    private SurfaceHolder holder;
    /**
     * Taken from the engine by start; null until then.
     */
    private LeopardRenderer renderer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setWallpaperComponent requires this permission; setting the component makes this
        // wallpaper the current one unless a test replaces it.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app).setWallpaperComponent(
                new ComponentName(app, LeopardService.class));
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the engine and cleared the field; otherwise
        // the surface is destroyed first, then the engine, which stops the GL thread.
        if (engine != null) {
            engine.onSurfaceDestroyed(holder);
            engine.onDestroy();
        }
    }

    private void start(int width, int height) throws Exception {
        LeopardService service = Robolectric.setupService(LeopardService.class);
        engine = (LeenEngine) service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        // The callbacks follow the order a host uses: created, surface created, surface sized,
        // then shown.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);
        renderer = ReflectionHelpers.getField(engine, "renderer");
        // The GL thread makes the surface in its own time: onSurfaceChanged's first apply of the
        // preferences (initPending) marks it, and the next queued event runs after that frame.
        await(() -> !(boolean) ReflectionHelpers.getField(renderer, "initPending"));
        // Then lets the GL thread finish whatever else start queued.
        glDone();
    }

    /** Waits until the GL thread has run all that was queued for it. */
    private void glDone() throws Exception {
        // The GL thread runs queued events in order, so once this latch is counted down,
        // everything queued before it has run; the wait gives up after 5 seconds.
        CountDownLatch done = new CountDownLatch(1);
        renderer.getSurfaceView().queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms, at most 500 times (about 5 s), then checks once more, so a timeout
        // fails the assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private void awaitCamera(float x) throws Exception {
        // Waits for cameraPos to come within 1e-4 of x, because the GL thread updates it in its
        // own time.
        await(() -> Math.abs((float) ReflectionHelpers.getField(renderer, "cameraPos") - x) < 1e-4f);
    }

    private void touch(float x, float y, long holdMillis) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The main looper is idled for the hold between down and up so that delayed work, such as
        // a long press, can fire; the 400 ms after the up let tap handling finish before glDone.
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        engine.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        glDone();
    }

    private void swipe(float fromX, float toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        // Three moves 10 ms apart and an up at 40 ms make a fast horizontal swipe at y 400; for
        // example, 400 to 80 passes x 293.3, 186.7 and 80.
        for (int i = 1; i <= 3; i++) {
            engine.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 3, 400, 0));
        }
        engine.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        glDone();
    }

    private Intent settingsOpened() {
        // Each call takes one started activity off the application's list, or returns null when
        // none is left, so each tap's intent is read once.
        return shadowOf(app).getNextStartedActivity();
    }

    private void tap(float x, float y) throws Exception {
        touch(x, y, 50);
    }

    private void hideAndShow() throws Exception {
        // Hidden, then shown; the tests rely on showing again to apply changed preferences.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        glDone();
    }

    private void launcherOffsets(float xOffset, float xOffsetStep) throws Exception {
        // Only the x offset and its step vary; the y values and pixel offsets stay 0.
        engine.onOffsetsChanged(xOffset, 0f, xOffsetStep, 0f, 0, 0);
        glDone();
    }

    private LeopardActor leopard() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "scene"),
                "leopard");
    }

    private void setPrefs(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // value must be a String, Boolean or Integer; any other type fails the cast to Integer.
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putInt(key, (Integer) value);
        // commit writes at once, so the engine sees the new value the next time it applies
        // preferences.
        editor.commit();
    }

    @Test
    public void launcherScrollingMovesTheCamera() throws Exception {
        start(480, 800);
        // Before any offset arrives the camera is at 0; with a step of 0.25, offset 0 puts it at
        // -2 and 0.75 puts it at 1.
        awaitCamera(0f);
        launcherOffsets(0f, 0.25f);
        awaitCamera(-2f);
        launcherOffsets(0.75f, 0.25f);
        awaitCamera(1f);
    }

    @Test
    public void builtinModeChosenWhileHiddenFollowsOnlyTheLauncher() throws Exception {
        setPrefs("scrolling_mode", "custom");
        start(480, 800);
        launcherOffsets(0.25f, 0f);
        // In custom mode the launcher's offset leaves the camera at 0.
        awaitCamera(0f);
        setPrefs("scrolling_mode", "builtin");
        // builtin, chosen while hidden, takes effect on showing: offset 0.25 now gives -1, and a
        // swipe leaves the camera there.
        hideAndShow();
        awaitCamera(-1f);
        swipe(400, 80);
        awaitCamera(-1f);
    }

    @Test
    public void customModeMovesAScreenASwipeWithinTheVirtualScreens() throws Exception {
        setPrefs("scrolling_mode", "custom");
        setPrefs("virt_screens", 3);
        start(480, 800);
        launcherOffsets(0f, 0.25f);
        // The launcher's offsets are ignored here; each right-to-left swipe moves the camera one
        // screen, 2 units, stopping at 2 with three virtual screens, and two swipes back reach -2.
        awaitCamera(0f);
        swipe(400, 80);
        awaitCamera(2f);
        swipe(400, 80);
        awaitCamera(2f);
        swipe(80, 400);
        swipe(80, 400);
        awaitCamera(-2f);
    }

    @Test
    public void autoModeWorksAsCustomUntilTheLauncherScrolls() throws Exception {
        setPrefs("scrolling_mode", "unknown");
        start(480, 800);
        // scrolling_mode holds a value that names no mode; two offsets with a step of 0 leave
        // swiping in charge, and the swipe moves the camera to 1.
        launcherOffsets(0.5f, 0f);
        launcherOffsets(0.5f, 0f);
        swipe(400, 80);
        awaitCamera(1f);
        // A non-zero step hands the camera to the launcher: 0.25 gives -1, and a later swipe no
        // longer moves it.
        launcherOffsets(0.25f, 0.25f);
        awaitCamera(-1f);
        swipe(80, 400);
        awaitCamera(-1f);
    }

    @Test
    public void tapOnTheSettingsButtonOpensSettings() throws Exception {
        start(480, 800);
        // The button sits at 420,140 on a 480 by 800 surface; the intent needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from outside an activity.
        tap(420, 140);
        Intent intent = settingsOpened();
        assertNotNull(intent);
        assertEquals(LeopardSettings.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theButtonOpensThisWallpapersSettingsWhileAnImageIsTheWallpaper() throws Exception {
        // As while this wallpaper is previewed over a plain image.
        WallpaperManager.getInstance(app).setBitmap(
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // setBitmap has made an image the current wallpaper, so this component is no longer the
        // active one.
        start(480, 800);
        tap(420, 140);
        assertEquals(LeopardSettings.class.getName(), settingsOpened().getComponent().getClassName());
    }

    @Test
    public void onlyATapOnTheShownButtonOpensSettings() throws Exception {
        start(480, 800);
        // Taps 60 pixels left of the button or 80 below it open nothing; a swipe before a tap does
        // not block it; with show_direct_button off, the same tap opens nothing.
        tap(360, 140);
        tap(420, 220);
        assertNull(settingsOpened());
        swipe(400, 80);
        tap(420, 140);
        assertNotNull(settingsOpened());
        setPrefs("show_direct_button", false);
        hideAndShow();
        tap(420, 140);
        assertNull(settingsOpened());
    }

    @Test
    public void longPressLooksAtThePointAndASwipeLooksAround() throws Exception {
        start(480, 800);
        // The press is taken on the background once the scene has its textures and is drawn.
        QuadLayer background = TropicalScene.findItem(
                ReflectionHelpers.<TropicalScene>getField(renderer, "scene"), "MiddleBackground");
        await(() -> background.getQuadModelMatrix("main")[14] < 0f);
        // Presses held 1000 ms on the left and then on the right finish the leopard's behavior and
        // move lookTarget right at the same height; a swipe leaves the behavior unfinished.
        touch(60, 400, 1000);
        assertTrue(leopard().getBehavior().isFinished());
        // Copied, so the comparison does not depend on whether the second press replaces the
        // field's object or changes it.
        Vector2 left = new Vector2(ReflectionHelpers.<Vector2>getField(leopard(), "lookTarget"));
        touch(420, 400, 1000);
        Vector2 right = ReflectionHelpers.getField(leopard(), "lookTarget");
        assertTrue(left.x < right.x);
        assertEquals(left.y, right.y, 1e-4f);
        swipe(400, 80);
        assertFalse(leopard().getBehavior().isFinished());
    }

    @Test
    public void showingAgainAppliesChangedPreferences() throws Exception {
        start(480, 800);
        setPrefs("limit_fps", true);
        setPrefs("fps", 10);
        setPrefs("button_position", "topleft");
        setPrefs("butterflies_count", 3);
        hideAndShow();
        assertTrue((boolean) ReflectionHelpers.getField(renderer, "frameLimited"));
        // fps 10 gives a frameInterval of 100 (1000 / 10), and topleft moves the button to 60,140.
        assertEquals(100, (int) ReflectionHelpers.getField(renderer, "frameInterval"));
        Object scene = ReflectionHelpers.getField(renderer, "scene");
        assertEquals(3, (int) ReflectionHelpers.getField(scene, "activeButterflyCount"));
        tap(420, 140);
        assertNull(settingsOpened());
        tap(60, 140);
        assertNotNull(settingsOpened());
    }

    @Test
    public void firstVisibilityAppliesEveryPreference() throws Exception {
        setPrefs("limit_fps", true);
        setPrefs("butterflies_count", 3);
        start(480, 800);
        // Preferences set before start are all applied on the first showing, and initPending is
        // cleared.
        assertFalse((boolean) ReflectionHelpers.getField(renderer, "initPending"));
        assertTrue((boolean) ReflectionHelpers.getField(renderer, "frameLimited"));
        Object scene = ReflectionHelpers.getField(renderer, "scene");
        assertEquals(3, (int) ReflectionHelpers.getField(scene, "activeButterflyCount"));
    }

    @Test
    public void rotationRebuildsTheSceneAndButton() throws Exception {
        start(480, 800);
        // Rotating to 800 by 480 makes the scene wide and moves the button to 712,80.
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 800, 480);
        glDone();
        Object scene = ReflectionHelpers.getField(renderer, "scene");
        assertTrue((boolean) ReflectionHelpers.getField(scene, "wide"));
        tap(712, 80);
        assertNotNull(settingsOpened());
    }

    @Test
    public void destroyStopsTheRendererAndItsGlThread() throws Exception {
        start(480, 800);
        // Read from GLSurfaceView's private field before destroying, so the thread can be joined
        // afterwards.
        Thread glThread = ReflectionHelpers.getField(renderer.getSurfaceView(), "mGLThread");
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        // Cleared so tearDown does not destroy the engine a second time.
        engine = null;
        assertNull(ReflectionHelpers.getField(renderer, "scene"));
        // The scene is dropped at once, and the GL thread must end within 5 seconds.
        glThread.join(5000);
        assertFalse(glThread.isAlive());
    }
}
