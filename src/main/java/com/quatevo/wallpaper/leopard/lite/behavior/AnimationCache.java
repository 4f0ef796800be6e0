/*
 * Keeps named sets of animation paths in a static registry, keyed first by the owner's hashCode
 * and then by name. createCache starts one AnimationTask per texture index, each on random points
 * inside the given bounds. Each updateTween gives every task of that cache the same timestamp and
 * runs them all on the cache's thread pool, returning only after all have finished.
 * getTweenPosition then reads a task's position. pauseTween and resumeTween toggle whether updates
 * advance anything. stopTween and stopAll shut the pool down and drop the caches from the
 * registry.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import android.os.SystemClock;

import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.SceneBase;

import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Set of animation paths, registered per scene and name.
 */
public class AnimationCache {

    /* bounding rect */
    Bounds bounds;
    /* segment duration */
    float duration;
    /* animation paths by texture index */
    private Hashtable<Integer, AnimationTask> tweens;
    /* caches by owner hash code and name */
    private static Hashtable<Integer, Hashtable<String, AnimationCache>> cachesByOwner = new Hashtable<Integer, Hashtable<String, AnimationCache>>();
    /* executor */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /* whether tick advances the paths */
    private boolean running = true;

    /**
     * Returns the current position of a path, or zero if no cache is registered under the name.
     */
    public static Vector2 getTweenPosition(final String name, final SceneBase owner, final int texIndex) {
        // Looks the cache up by name and owner; with no cache under that name the caller gets a
        // fresh zero vector.
        AnimationCache cache = find(name, owner);
        if (cache == null) {
            return Vector2.zero();
        }
        // texIndex must be in 0 to numTexs - 1, the indices initTweens created.
        return cache.getTweenPos(texIndex);
    }

    public static AnimationCache createCache(final String name, final SceneBase owner,
                                             final Bounds bounds, final int numTexs, final float duration) {
        // Keys use hashCode, so two owners with the same hash code share one name map.
        if (!cachesByOwner.containsKey(owner.hashCode())) {
            cachesByOwner.put(owner.hashCode(), new Hashtable<String, AnimationCache>());
        }
        AnimationCache cache = new AnimationCache();
        cache.initTweens(bounds, numTexs, duration);
        // put replaces any cache already registered under this name for the owner.
        cachesByOwner.get(owner.hashCode()).put(name, cache);
        return cache;
    }

    private void startTween(int texIndex) {
        // With null bounds no task is made for this index.
        if (bounds == null) return;
        AnimationTask tween = new AnimationTask(this);
        tweens.put(texIndex, tween);
        tween.start = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        tween.control = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        tween.end = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        // Gives the task its start time and, from the cache's duration, its rate of progress.
        tween.start(SystemClock.uptimeMillis());
    }

    private void initTweens(Bounds parBounds, int numTexs, float secDuration) {
        tweens = new Hashtable<Integer, AnimationTask>(numTexs);
        bounds = parBounds;
        duration = secDuration;
        // Creates one task for each index from 0 to numTexs - 1; with numTexs 0 the cache has no
        // paths.
        for (int i = 0; i < numTexs; i++) {
            startTween(i);
        }
    }

    public static void stopAll(SceneBase parent) {
        Hashtable<String, AnimationCache> caches = cachesByOwner.get(parent.hashCode());
        if (caches == null) return; // nothing to stop
        for (AnimationCache cache : caches.values()) {
            cache.dispose();
        }
        // The emptied map stays registered, so find returns null for these names afterwards.
        caches.clear();
    }

    public static void stopTween(final String name, final SceneBase owner) {
        Hashtable<String, AnimationCache> caches = cachesByOwner.get(owner.hashCode());
        if (caches == null) return; // nothing to stop
        AnimationCache cache = caches.get(name);
        if (cache != null) {
            cache.dispose();
            caches.remove(name);
        }
    }

    private Vector2 getTweenPos(int texIndex) {
        // Returns the task's own position object, which later ticks change in place.
        return tweens.get(texIndex).position;
    }

    public static void resumeTween(final String name, final SceneBase owner) {
        AnimationCache cache = find(name, owner);
        if (cache != null) cache.enable();
    }

    private void tick() {
        // While paused nothing moves, but the tasks' start times stay as they were. After a pause
        // longer than a segment, the next tick clamps progress to 1 and starts a new segment.
        if (!running) return;

        // set the same time on all paths
        long frameStart = SystemClock.uptimeMillis();
        // Setting one shared timestamp first means every path is evaluated at the same instant in
        // this frame.
        Collection<AnimationTask> tasks = tweens.values();
        for (AnimationTask tw : tasks) {
            tw.setNow(frameStart);
        }

        // block until updated
        try {
            // invokeAll returns only after every task's call has completed; if the wait is
            // interrupted, tick returns without rethrowing.
            executor.invokeAll(tasks);
        } catch (InterruptedException e) {
        }
    }

    public static void pauseTween(final String name, final SceneBase owner) {
        AnimationCache cache = find(name, owner);
        if (cache != null) {
            cache.disable();
        }
    }

    public static AnimationCache find(final String name, final SceneBase owner) {
        Hashtable<String, AnimationCache> caches = cachesByOwner.get(owner.hashCode());
        if (caches == null) return null; // cache has not been created
        return caches.get(name);
    }

    private void enable() {
        running = true;
    }

    private void disable() {
        running = false;
    }

    public static void updateTween(final String name, final SceneBase owner) {
        AnimationCache cache = find(name, owner);
        // Advances all of the cache's paths once; nothing happens if no cache is registered under
        // the name.
        if (cache != null) cache.tick();
    }

    private void dispose() {
        // After this, tweens is null, so size() and getTweenPos on a disposed cache throw
        // NullPointerException.
        executor.shutdown();
        executor = null;
        tweens.clear();
        tweens = null;
    }

    /* number of animation paths */
    public int size() { return tweens.size(); }

    public boolean isRunning() { return running; }
}
