/*
 * Moves a point along a chain of quadratic Bezier segments over time, run as a Callable from
 * AnimationCache's thread pool. The cache calls setNow and then call, which evaluates the curve at
 * the time since the segment began. When a segment reaches its end, a new one starts there with a
 * random end inside the owning cache's bounds.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.math.Velocity2;
import com.quatevo.leengl.math.VectorMath;

import java.util.concurrent.Callable;

/**
 * Quadratic Bezier spline animation path.
 */
class AnimationTask implements Callable<Integer> {

    public Vector2 start;
    public Vector2 control;
    public Vector2 end;

    public Vector2 position;
    private long now;
    private int steps;
    private float stepRate;
    private long startTime = 0;
    final AnimationCache owner;

    AnimationTask(final AnimationCache source) {
        owner = source;
        startTime = 0;
        steps = 0;
        // NaN until start calls computeSteps; advance relies on start having been called first.
        stepRate = Float.NaN;
        position = new Vector2();
    }

    private float quadBezier(final float start, final float control, final float end, final float when) {
        return (1 - when) * (1 - when) * start +
                2 * when * (1 - when) * control +
                when * when * end;
    }

    final void start(final long absTime) {
        startTime = absTime;
        computeSteps();
    }

    private boolean advance() {
        // Progress is the time since startTime scaled by stepRate and clamped to 0 to 1: with
        // stepRate 0.02, 30 ms gives 0.6 and 80 ms gives 1.
        final float when = VectorMath.clamp(stepRate * (now - startTime), 0, 1);
        position.x = quadBezier(start.x, control.x, end.x, when);
        position.y = quadBezier(start.y, control.y, end.y, when);
        // At when = 1 the formula reduces to end, which is the case that hands over to step.
        return position.equals(end);
    }

    private void step() {
        // new path
        final float distance = control.distanceTo(end) / 2.0f;
        final Velocity2 direction = VectorMath.normalize(VectorMath.difference(control, end));
        // The new segment begins where the old one ended, so the position does not jump.
        start.set(end);
        // The new control lies along the normalized difference of the old control and end, at half
        // their distance from the new start.
        control = new Vector2(start.x + direction.x * distance, start.y + direction.y * distance);
        end = new Vector2(MathUtil.randomFloat(owner.bounds.left, owner.bounds.right), MathUtil.randomFloat(owner.bounds.top, owner.bounds.bottom));
        start(now);
    }

    private void computeSteps() {
        // step count and per-time-unit progress from the segment duration
        steps = Math.round(100f / owner.duration);
        stepRate = 1f / ((float)steps);
    }

    public Integer runStep() {
        if (advance()) {
            // new path
            step();
        }
        return 0;
    }

    public void setNow(final long absTime) {
        now = absTime;
    }

    @Override
    public Integer call() {
        return runStep();
    }
}
