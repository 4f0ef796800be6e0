package com.quatevo.leengl.input;

import com.quatevo.leengl.math.Vector2;

/**
 * Touches on a wallpaper, as its engine reports them. Points are in normalized device form: -1..1
 * across the surface, y up (the form VectorMath.unproject takes).
 */
public interface TouchListener {
    /** A finger went down. */
    void onTouchDown();

    /** A tap ended at (x, y): the finger went up where it went down, without being held. */
    void onTouchMove(float x, float y);

    /** The finger went up, or the touch was cancelled. */
    void onTouchUp();

    /** A single tap that is not the first of a double tap: the tap count (1), its x and its point. */
    void onTap(int clickCount, float x, Vector2 point);

    /** The second tap of a double tap, at (x, y). */
    void onDoubleTap(float x, float y);

    /** A finger held down at (x, y). */
    void onLongPress(float x, float y);
}
