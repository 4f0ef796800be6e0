package com.quatevo.wallpaper.utils;

import android.content.Context;
import android.opengl.GLES20;

import com.quatevo.leengl.wallpaper.LeenRenderer;
import com.quatevo.leengl.wallpaper.SceneBase;

import java.lang.ref.WeakReference;

/**
 * Draws the wallpaper's frames for the renderer bound by init: each frame the scene once every
 * layer has its textures, and the loading sprite until then.
 */
public class NativeGL {

    private static WeakReference<LeenRenderer> renderer = new WeakReference<LeenRenderer>(null);

    public static void init(Context context, LeenRenderer r) {
        renderer = new WeakReference<LeenRenderer>(r);
    }

    /**
     * Runs on the GL thread. Draws nothing while no renderer with a surface is bound.
     */
    public static void render(SceneBase scene, SO1 loading) {
        LeenRenderer r = renderer.get();
        if (r == null || r.getService() == null) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // isReady advances and draws a ready scene itself.
        if (!SceneBase.isReady(scene)) {
            SO1.render(loading);
        }
    }
}
