package com.quatevo.leengl.input;

import com.quatevo.leengl.math.Vector2;

/**
 * Touches on a wallpaper. Points are in normalized device form: -1..1 across the surface, y up.
 */
public interface TouchListener {
    /** A finger went down. */
    void onTouchDown();

    /** A tap ended at (x, y): the finger went down and up without moving or being held. */
    void onTouchMove(float x, float y);

    /** The finger went up, or the touch was cancelled. */
    void onTouchUp();

    /** A single tap, once it is not part of a double tap: clickCount 1, x of the point, and the point. */
    void onTap(int clickCount, float x, Vector2 point);

    void onDoubleTap(float x, float y);

    void onLongPress(float x, float y);
}
