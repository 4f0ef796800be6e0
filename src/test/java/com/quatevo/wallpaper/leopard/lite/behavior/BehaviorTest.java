/*
 * Tests flight-path tweens and a firefly particle system under Robolectric, whose shadow clock is
 * moved by hand so all timing is deterministic. Paths and particle systems are kept in registries
 * keyed by a name and the scene, and each test uses its own scene instance. The butterfly check
 * relies on the "flight" path having been paused just before, so its position stays the same
 * between ticks.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;
import com.quatevo.wallpaper.leopard.lite.actors.ButterflyLayer;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The butterflies' endless flight paths and the fireflies' life cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class BehaviorTest {
    private final TropicalScene scene = new TropicalScene();

    /**
     * SystemClock.uptimeMillis reads this shadow clock, so tweens and particles see the time pass
     * without real waiting.
     */
    private static void later(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void flightPathGoesOnFromWhereItsSegmentEnded() {
        // A segment lasts 100 / 0.008 ms.
        AnimationCache.createCache("flight", scene, new Bounds(-4f, 2f, 4f, -2f), 1, 0.008f);
        // 100 / 0.008 = 12500 ms, so this lands exactly on the end of the first segment.
        later(12500);
        AnimationCache.updateTween("flight", scene);
        // Copied so the later comparisons use this fixed position.
        Vector2 end = new Vector2(AnimationCache.getTweenPosition("flight", scene, 0));
        later(16);
        AnimationCache.updateTween("flight", scene);
        Vector2 next = AnimationCache.getTweenPosition("flight", scene, 0);
        // Only 16 ms later the point is still within 0.05, so the next segment starts where the
        // last one ended instead of jumping.
        assertTrue(end.distanceTo(next) < 0.05f);
        later(6000);
        AnimationCache.updateTween("flight", scene);
        assertNotEquals(end, AnimationCache.getTweenPosition("flight", scene, 0));
        // A paused path holds still.
        Vector2 held = new Vector2(AnimationCache.getTweenPosition("flight", scene, 0));
        AnimationCache.pauseTween("flight", scene);
        later(1000);
        AnimationCache.updateTween("flight", scene);
        assertEquals(held, AnimationCache.getTweenPosition("flight", scene, 0));

        // A butterfly on a path that has not moved since its last tick keeps its heading.
        StateManager.setState(State.HIDDEN, false);
        // The butterfly follows the paused "flight" path by name.
        ButterflyLayer butterfly = new ButterflyLayer(null, scene, 0, false, 1, -5f, "flight");
        butterfly.onTick(16, false);
        // The heading is private, so it is read by reflection.
        float heading = ReflectionHelpers.getField(butterfly, "angle");
        butterfly.onTick(32, false);
        // Compared with zero tolerance: with no movement, the heading must not change at all.
        assertEquals(heading, (float) ReflectionHelpers.getField(butterfly, "angle"), 0f);
    }

    @Test
    public void fireflyFadesInAndOutThenRespawns() {
        ParticleSystem system = ParticleSystem.create("glow", scene, new Bounds(-1f, 1f, 1f, -1f),
                -11f, -4.7f, 1, 0.001f, 900);
        List<Float> spawns = new ArrayList<>();
        AlphaListener listener = spawns::add;
        ParticleSystem.addListener("glow", scene, 0, listener);
        // Before the first spawn no slot has a particle.
        assertTrue(Float.isNaN(ParticleSystem.getAlpha("glow", scene, 0)));
        ParticleSystem.start("glow", scene);
        // Starting spawns into slot 0 at once, and the slot's listener gets that particle's depth.
        assertEquals(1, spawns.size());
        float peak = 0f, low = 1f;
        Vector2 first = new Vector2(ParticleSystem.getPoint("glow", scene, 0));
        Vector2 last = first;
        // At most 200 ticks of 10 ms, or 2 s, ending early once a second spawn is reported.
        for (int i = 0; i < 200 && spawns.size() < 2; i++) {
            later(10);
            system.onTick(SystemClock.uptimeMillis(), false);
            float alpha = ParticleSystem.getAlpha("glow", scene, 0);
            // After 15 ticks, or 150 ms, the particle is halfway faded in.
            if (i == 14)
                assertEquals(0.5f, alpha, 0.01f);
            if (spawns.size() == 1) {
                peak = Math.max(peak, alpha);
                // The low value is tracked only after full alpha is reached, so it measures the
                // fade-out and not the starting zero.
                low = peak == 1f ? Math.min(low, alpha) : low;
                last = new Vector2(ParticleSystem.getPoint("glow", scene, 0));
            }
        }
        assertEquals(1f, peak, 0f);
        assertTrue(low < 0.1f);
        assertNotEquals(first, last);
        // Respawned into its slot, at a new place, invisible again, its depth told to the slot's
        // listener.
        assertEquals(2, spawns.size());
        for (float depth : spawns)
            assertTrue(depth >= -11f && depth <= -4.7f);
        // A respawned particle starts at exactly zero alpha.
        assertEquals(0f, ParticleSystem.getAlpha("glow", scene, 0), 0f);
        assertNotEquals(last, ParticleSystem.getPoint("glow", scene, 0));
        ParticleSystem.destroy("glow", scene);
        assertTrue(listener != null);
    }
}
