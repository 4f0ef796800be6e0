/*
 * Moves a point along a chain of random quadratic Bezier segments inside its own bounds, driven by
 * the timestamps passed in. start picks three random points and resets both timestamps. Each
 * update evaluates the curve at the time since lastTime, and when the end is reached,
 * advanceSegment begins a new segment from there. start must run before update or getCurrent,
 * since the points are null until then. running and finished are only flags set by start, pauseAt
 * and finish; update does not check them.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.math.Velocity2;
import com.quatevo.leengl.math.VectorMath;

/**
 * Simple quadratic Bezier spline animation path.
 */
public class Tween {

    /* computed animation path */
    private Vector2 start;
    /**
     * Reset on each segment, starting from the old control and end.
     */
    private Vector2 control;
    private Vector2 end;
    private Vector2 current;

    /* progress per elapsed time unit */
    private float stepRate;
    /**
     * Derived from the duration, as in the example in computeSteps.
     */
    private int steps = 0;

    private long lastTime = 0;
    private long startTime = 0;

    private boolean running = false;
    private boolean finished = false;

    /* bounds of animation viewport */
    private Bounds bounds;

    public Tween(final Bounds source, float duration) {
        // Builds its own Bounds from source for the random points.
        bounds = new Bounds(source);
        computeSteps(duration);
    }

    private float quadBezier(final float start, final float control, final float end, final float when) {
        return (1 - when) * (1 - when) * start +
                2 * when * (1 - when) * control +
                when * when * end;
    }

    private void computeSteps(float duration) {
        // step count and per-time-unit progress from the segment duration
        steps = Math.round(100f / duration);
        stepRate = 1f / ((float)steps);
    }

    private void advanceSegment(long absTime) {
        // new segment
        final float distance = (float) (control.distanceTo(end) / 2.0);
        final Velocity2 direction = VectorMath.normalize(VectorMath.difference(control, end));
        start.set(end);
        control = new Vector2(start.x + direction.x * distance, start.y + direction.y * distance);
        end = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        // Resetting lastTime makes the next update measure from the start of the new segment.
        lastTime = absTime;
    }

    private boolean advance(long elapsed) {
        // Progress is clamped: with stepRate 0.04, elapsed 10 gives 0.4, and anything from 25 up
        // gives 1.
        final float when = VectorMath.clamp(stepRate * elapsed, 0, 1);
        current.x = quadBezier(start.x, control.x, end.x, when);
        current.y = quadBezier(start.y, control.y, end.y, when);
        return current.equals(end);
    }

    public void finish() {
        running = false;
        finished = true;
        startTime = 0;
        lastTime = 0;
    }

    public void start(long absTime) {
        // start clears running, and only pauseAt sets it to true.
        running = false;
        finished = false;
        start = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        control = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        end = new Vector2(MathUtil.randomFloat(bounds.left, bounds.right), MathUtil.randomFloat(bounds.top, bounds.bottom));
        // current is its own vector built from start, so setCurrent does not change start.
        current = new Vector2(start);
        lastTime = absTime;
        startTime = absTime;
    }

    public void setCurrent(final Vector2 position) { current.set(position); }
    public Bounds getBounds() { return bounds; }
    public Velocity2 getDirectionTo(final Vector2 to) { return VectorMath.normalize(VectorMath.difference(to, current)); }
    /**
     * This sets lastTime to 0, so the next update measures elapsed from 0. For example,
     * update(90000) with stepRate 0.04 clamps progress to 1 and starts a new segment.
     */
    public void pauseAt(long now) { running = true; finished = false; startTime = now; lastTime = 0; }
    public Vector2 getCurrent() { return current; }
    public void update(long absTime) {
        // step
        long elapsed = absTime - lastTime;
        if (advance(elapsed)) {
            // new segment
            advanceSegment(absTime);
        }
    }
    /**
     * Counts from the startTime set by start or pauseAt; segments do not reset it.
     */
    public long elapsed(final long now) { return now - startTime; }
    public boolean isRunning() { return running; }
    public boolean isFinished() { return finished; }
}
