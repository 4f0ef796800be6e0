package com.quatevo.leengl.schedule.tasks;

import com.quatevo.leengl.wallpaper.TimeListener;

import java.util.concurrent.Callable;

/**
 * One frame's tick of a layer or particle system, run on the scene's thread pool: advance sets the
 * frame time and setPhaseChanged whether the day phase changed on this frame; call ticks the listener
 * with both.
 */
public class Task implements Callable<Object> {

    private final TimeListener listener;

    /**
     * Plain fields with no locking, so set them before the task is handed to the pool.
     */
    private long time;

    private boolean phaseChanged;

    public Task(TimeListener listener) {
        this.listener = listener;
    }

    public void setPhaseChanged(boolean phaseChanged) {
        this.phaseChanged = phaseChanged;
    }

    public void advance(long now) {
        this.time = now;
    }

    public TimeListener getListener() {
        return this.listener;
    }

    @Override
    public Object call() {
        // Uses the values last set, so calling again without advance repeats the same time.
        this.listener.onTick(this.time, this.phaseChanged);
        return null;
    }
}
