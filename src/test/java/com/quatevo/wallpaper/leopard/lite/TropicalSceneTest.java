/*
 * Starts the live wallpaper's engine under Robolectric with GlRecorder as a shadow, so GL draws
 * are recorded frame by frame instead of rendered. The scene is checked through those records and
 * through its own layer list. The scene belongs to the engine's GL thread, so reads and changes go
 * through onGl, which queues a task on that thread and waits for it, while waits on frames poll
 * with await. Time moves through the shadow system clock, after which advance waits for fresh
 * frames. Each test starts from cleared records, and tearDown shuts down whichever engine the
 * engine field holds.
 */
package com.quatevo.wallpaper.leopard.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.GlRecorder;
import com.quatevo.leengl.wallpaper.LeenWallpaperService.LeenEngine;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.QuadList;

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

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The wallpaper's scene run by the engine's own GL thread: it draws and it moves with time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class TropicalSceneTest {
    /**
     * The engine tearDown shuts down; a test that starts a second engine must set this back to the
     * one still running.
     */
    private LeenEngine engine;
    private SurfaceHolder holder;
    private TropicalScene scene;

    @Before
    public void setUp() {
        // The recorder's frames are read through static calls, so they are cleared before each
        // test.
        GlRecorder.clear();
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.onSurfaceDestroyed(holder);
            engine.onDestroy();
        }
    }

    /**
     * Preferences are committed before the service is created, so the new engine reads them at
     * start.
     */
    private void start(String dayTimeMode, String background) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("day_time_mode", dayTimeMode).putString("background", background)
                .commit();
        engine = (LeenEngine) Robolectric.setupService(LeopardService.class).onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        Object renderer = ReflectionHelpers.getField(engine, "renderer");
        // Waits until the renderer has built its scene and the scene holds at least one layer; the
        // layers need not be ready yet.
        await(() -> ReflectionHelpers.getField(renderer, "scene") != null
                && ((QuadList) ReflectionHelpers.getField(ReflectionHelpers.getField(renderer,
                        "scene"), "drawables")).size() > 0);
        scene = ReflectionHelpers.getField(renderer, "scene");
    }

    private QuadList layers() {
        return ReflectionHelpers.getField(scene, "drawables");
    }

    /** Runs on the GL thread, between frames, where the scene changes. */
    private <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        ((LeopardRenderer) ReflectionHelpers.getField(engine, "renderer")).getSurfaceView()
                .queueEvent(task);
        // Blocks the test thread until the GL thread has run the task; a task not run within 10
        // seconds throws TimeoutException, and an exception thrown by the call comes back as
        // ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    private boolean ready() throws Exception {
        return onGl(() -> layers().allReady());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 seconds, then checks once more so that a
        // condition still false fails the test.
        for (int i = 0; i < 1000 && !condition.call(); i++)
            Thread.sleep(10);
        assertTrue(condition.call());
    }

    /** Lets time pass on the scene's clock and waits for a few frames drawn after that. */
    private void advance(long millis) throws Exception {
        // Moves the clock the scene reads; the effect only shows once frames are drawn, hence the
        // wait.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        int seen = GlRecorder.frames().size();
        // More than 3 new frames means at least 4 were drawn after the clock moved, so at least
        // one was drawn wholly after the jump.
        await(() -> GlRecorder.frames().size() > seen + 3);
    }

    private List<String> names() throws Exception {
        return onGl(() -> {
            List<String> names = new ArrayList<>();
            for (QuadLayer layer : layers())
                names.add(layer.getLayerName());
            return names;
        });
    }

    private float[] place(String layer, String quad) throws Exception {
        // clone keeps a snapshot, so a later read compares values even if the layer returns the
        // same array each time.
        return onGl(() -> layers().findLayer(layer).getQuadModelMatrix(quad).clone());
    }

    @Test
    public void drawsLoadingSpriteThenAllLayersInDepthOrderWithButton() throws Exception {
        // No textures are named "none": until the background is set right, the scene lacks some.
        start("night", "none");
        advance(100);
        // With the background unset, the layers cannot all be ready.
        assertFalse(ready());
        int loading = 0;
        // Empty frames are skipped; every other frame holds just the loading sprite and the
        // button, told apart by their w values of 16 and 4.
        for (List<GlRecorder.Draw> frame : GlRecorder.frames()) {
            if (frame.isEmpty())
                continue;
            // The loading sprite, 16 in front of the camera, then the settings button, 4.
            assertEquals(2, frame.size());
            assertEquals(16f, frame.get(0).w, 1e-3f);
            assertEquals(4f, frame.get(1).w, 1e-3f);
            loading++;
        }
        assertTrue(loading > 0);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("background", "tropics").commit();
        // The test relies on showing the engine again to make it take up the new background before
        // readiness is awaited.
        engine.onVisibilityChanged(true);
        await(this::ready);
        advance(100);
        List<String> names = names();
        // A sample of layer names that must all be present, from the sky to the numbered butterfly
        // and firefly layers.
        for (String name : new String[] {"Sky", "Sun", "MiddleBackground", "LargeCloud1",
                "LargeCloud2", "SmallCloud1", "SmallCloud2", "SmallCloud3", "Foreground",
                "ForegroundLeaves1", "ForegroundLeaves2", "Leopard", "Paws",
                "butterflies_farButterfly1", "butterflies_nearButterfly3", "firefliesFirefly7"})
            assertTrue(name + " in " + names, names.contains(name));
        // The layer list must be sorted by depth, never decreasing from first to last.
        assertTrue(onGl(() -> {
            for (int i = 1; i < layers().size(); i++)
                if (layers().get(i - 1).getDepth() > layers().get(i).getDepth())
                    return false;
            return true;
        }));

        // Then the whole scene, far to near, by night with its night tint and a firefly's glow,
        // and the button last.
        List<List<GlRecorder.Draw>> frames = GlRecorder.frames();
        // The second-to-last frame is used as the latest complete one, as in awaitScene.
        List<GlRecorder.Draw> last = frames.get(frames.size() - 2);
        assertTrue(last.size() > 20);
        // The first draw has w 100, the farthest; each following w may not exceed the one before
        // it by more than 1e-4, so the scene goes far to near, and the last draw is the button at
        // 4.
        assertEquals(100f, last.get(0).w, 1e-3f);
        for (int i = 1; i < last.size() - 1; i++)
            assertTrue(i + ": " + last.get(i).w, last.get(i).w <= last.get(i - 1).w + 1e-4f);
        assertEquals(4f, last.get(last.size() - 1).w, 1e-3f);
        boolean tinted = false, glowing = false;
        for (GlRecorder.Draw d : last) {
            // The night tint is matched exactly against the hueColor uniform; a glow is any draw
            // whose u_Color has an alpha above 0.
            tinted |= Arrays.equals(new float[] {0.125f, 0.235f, 0.369f},
                    (float[]) d.uniforms.get("hueColor"));
            glowing |= d.uniforms.containsKey("u_Color")
                    && ((float[]) d.uniforms.get("u_Color"))[3] > 0f;
        }
        assertTrue(tinted && glowing);
    }

    @Test
    public void sceneMovesWithTime() throws Exception {
        start("day", "tropics");
        await(this::ready);
        advance(100);
        String[][] parts = {{"LargeCloud1", "1"}, {"SmallCloud2", "cloud"}, {"Paws", "right"},
                {"ForegroundLeaves1", "left"}, {"Leopard", "torso"}, {"Leopard", "head"}};
        List<float[]> before = new ArrayList<>();
        for (String[] p : parts)
            before.add(place(p[0], p[1]));
        // Copied into a new Vector2 so the later comparison sees the old position even if the
        // scene hands back the same object.
        Vector2 butterfly = onGl(() -> new Vector2(scene.getNearButterfly(0)));
        advance(1500);
        assertNotEquals(butterfly, onGl(() -> scene.getNearButterfly(0)));
        for (int i = 0; i < parts.length; i++)
            assertFalse(parts[i][0] + " " + parts[i][1],
                    Arrays.equals(before.get(i), place(parts[i][0], parts[i][1])));
    }

    /** Waits for a frame that draws the whole scene. */
    private void awaitScene() throws Exception {
        // Clearing first means the frame found was drawn after this call; more than 20 draws marks
        // the whole scene rather than the loading sprite and the button.
        GlRecorder.clear();
        await(() -> {
            List<List<GlRecorder.Draw>> frames = GlRecorder.frames();
            return frames.size() > 1 && frames.get(frames.size() - 2).size() > 20;
        });
    }

    @Test
    public void aSceneHiddenAndShownInANewContextDrawsItsFirefliesAgain() throws Exception {
        start("night", "tropics");
        awaitScene();
        LeopardRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
        // All five steps run in one GL task, so no frame is drawn halfway: release the scene, drop
        // the GL context, attach the scene to the surface again, show it, and give back its view
        // and projection matrices.
        onGl(() -> {
            TropicalScene.release(scene, true);
            GlRecorder.loseContext();
            TropicalScene.applyHost(scene, renderer.getSurfaceView(), false);
            renderer.setVisible(true);
            TropicalScene.applyMatrices(scene, ReflectionHelpers.getField(scene, "viewMatrix"),
                    ReflectionHelpers.getField(scene, "projectionMatrix"));
            return null;
        });
        // The scene must reload what it lost before the fireflies' glow is checked in a frame
        // drawn in the new context.
        await(this::ready);
        advance(100);
        awaitScene();
        List<List<GlRecorder.Draw>> frames = GlRecorder.frames();
        boolean glowing = false;
        for (GlRecorder.Draw d : frames.get(frames.size() - 2))
            glowing |= d.uniforms.containsKey("u_Color")
                    && ((float[]) d.uniforms.get("u_Color"))[3] > 0f;
        assertTrue(glowing);
    }

    @Test
    public void anEngineDrawsItsSceneAfterAnotherEngineIsGone() throws Exception {
        start("day", "tropics");
        // The first engine is kept aside while a second one is started and then destroyed.
        LeenEngine home = engine;
        SurfaceHolder homeHolder = holder;
        awaitScene();
        start("day", "tropics");
        // A weak reference lets the test see whether anything still holds the destroyed engine's
        // renderer.
        WeakReference<Object> preview = new WeakReference<>(
                ReflectionHelpers.getField(engine, "renderer"));
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        // Restores the first engine so that tearDown shuts it down.
        engine = home;
        holder = homeHolder;
        // Up to 100 collections 10 ms apart; the renderer must then be gone, and the first engine
        // must still draw its whole scene.
        for (int i = 0; i < 100 && preview.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(preview.get());
        awaitScene();
    }

    @Test
    public void spritesWithoutVertexColourDoNotReadTheButtonsColour() throws Exception {
        start("day", "tropics");
        awaitScene();
        advance(100);
        // The button draws last in every frame, with its own colour array.
        int button = 0;
        List<List<GlRecorder.Draw>> frames = GlRecorder.frames();
        // The last entry is left out since it may still be filling.
        for (List<GlRecorder.Draw> frame : frames.subList(0, frames.size() - 1)) {
            // No draw before the button in a frame may carry the colour the button had in the
            // frame before.
            for (int i = 0; button != 0 && i < frame.size() - 1; i++)
                assertNotEquals(i + " of " + frame.size(), button, frame.get(i).color);
            if (!frame.isEmpty())
                button = frame.get(frame.size() - 1).color;
        }
        // At least one button draw must have been recorded.
        assertNotEquals(0, button);
    }
}
