package com.quatevo.leengl.input;

/**
 * What a renderer asks of its wallpaper engine: the horizontal scroll offset (0..1, from the first
 * home screen to the last) and how many screens the user's own swipes scroll across.
 */
public interface SceneCallback {
    /**
     * Both of the engine's offsets start at 0.5, the middle.
     */
    float getScrollOffset();

    /**
     * A count of 1 or less makes swipes leave the offset where it is.
     */
    void setVirtualScreenCount(int count);
}
