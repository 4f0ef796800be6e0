package com.quatevo.leengl.wallpaper;

/**
 * Something advanced once a frame: a scene layer or a particle system.
 */
public interface TimeListener {

    /**
     * time is the frame's uptime in milliseconds; changed is true on the frame where the day
     * phase moved on.
     */
    void onTick(long time, boolean changed);
}
