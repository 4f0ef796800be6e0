package com.quatevo.wallpaper.utils;

import android.content.Context;
import android.opengl.GLES20;

import com.quatevo.leengl.wallpaper.LeenRenderer;
import com.quatevo.leengl.wallpaper.SceneBase;

/**
 * Draws the wallpaper's frames: each frame the scene once every layer has its textures, and the
 * loading sprite until then.
 */
public class NativeGL {

    /**
     * Keeps nothing: each engine's renderer hands render its own scene and loading sprite, so one
     * engine's frames never depend on the renderer another engine made.
     */
    public static void init(Context context, LeenRenderer r) {
    }

    /**
     * Runs on the GL thread of the renderer that draws; that renderer checks its own surface.
     */
    public static void render(SceneBase scene, LoadingSprite loading) {
        // Both buffers are cleared every frame before anything draws, so nothing from the previous
        // frame remains.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // isReady advances and draws a ready scene itself.
        if (!SceneBase.isReady(scene)) {
            // Drawn only on frames where the scene is not ready, never over it.
            LoadingSprite.render(loading);
        }
    }
}
