package com.quatevo.leengl.wallpaper;

/**
 * Told when a sprite has every one of its textures.
 */
public interface QuadListener {

    /**
     * The sprite passed is the one whose textures have all arrived.
     */
    void onQuadEvent(TexturedSprite sprite);
}
