package com.quatevo.leengl.input;

/**
 * Swipes on a wallpaper: a finger flung across the surface, ending at (x, y) in normalized device
 * form (-1..1, y up).
 */
public interface ScrollListener {
    /**
     * Sent for every fling, whether or not the fling also scrolls screens.
     */
    void onSwipe(float x, float y);
}
