package com.quatevo.leengl.wallpaper;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.input.OffsetListener;
import com.quatevo.leengl.input.SceneCallback;
import com.quatevo.leengl.input.ScrollListener;
import com.quatevo.leengl.input.TouchListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base GL renderer holding the projection and model-view matrices, the viewport and an optional
 * frame limiter. Input callbacks are no-ops for subclasses to override.
 */
public abstract class LeenRenderer implements GLSurfaceView.Renderer,
        TouchListener, OffsetListener, ScrollListener {
    private LeenSurfaceView surfaceView;
    private Context context;
    private SceneCallback callback;
    private int frameInterval;
    private boolean frameLimited = false;
    private boolean stopped = false;
    protected boolean surfaceReady = false;
    protected boolean surfaceCreated = false;
    protected float cameraPos = 0f;
    /** Set until the first setVisible has applied every preference. */
    protected boolean initPending = true;

    protected float[] modelViewMatrix = new float[16];

    /**
     * Store a projection matrix. A projection matrix is used to project the
     * three dimensional scene onto a two dimensional viewport.
     */
    protected float[] projectionMatrix = new float[16];

    protected int[] viewport;

    public LeenRenderer(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onTouchDown() {
    }

    @Override
    public void onTouchMove(float xf, float yf) {
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep) {
    }

    protected void setFrameRate(int fps) {
        // The value is milliseconds per frame. For example, 30 fps gives round(33.3) = 33 ms. An
        // fps of 0 gives Infinity, which rounds to Integer.MAX_VALUE.
        this.frameInterval = Math.round(1000f / fps);
    }

    @Override
    public void onTap(int clickCount, float xf, Vector2 v) {
    }

    /**
     * Both times are in milliseconds. The limiter sleeps for the rest of the interval. For
     * example, interval 33 and delta 10 gives a 23 ms sleep.
     */
    protected void limitFrameRate(long frameStart, long frameEnd) {
        if (this.frameLimited) {
            long delta = frameEnd - frameStart;
            if (delta < this.frameInterval) {
                try {
                    Thread.sleep(this.frameInterval - delta);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void setSceneCallback(SceneCallback sc) {
        this.callback = sc;
    }

    public void setSurfaceView(LeenSurfaceView view) {
        this.surfaceView = view;
    }

    protected void setFrameLimited(boolean b) {
        this.frameLimited = b;
    }

    @Override
    public void onTouchUp() {
    }

    @Override
    public void onSwipe(float xf, float yf) {
    }

    public abstract void setVisible(boolean b);

    protected abstract float getNearPlane();

    @Override
    public void onDoubleTap(float xf, float yf) {
    }

    protected abstract float getFarPlane();

    @Override
    public void onLongPress(float xf, float yf) {
    }

    protected void openSettings() {
        Context c = getContext();
        if (c == null) {
            return;
        }
        WallpaperInfo wallpaperInfo;
        try {
            // This wallpaper's own info (the context is its service): the current wallpaper may be
            // another one, or none, as while this one is previewed.
            wallpaperInfo = new WallpaperInfo(c, c.getPackageManager().resolveService(
                    new Intent(WallpaperService.SERVICE_INTERFACE).setClass(c, c.getClass()),
                    PackageManager.GET_META_DATA));
        } catch (Exception e) {
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the context here need not be an Activity.
        Intent intent = new Intent("android.intent.action.MAIN")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(wallpaperInfo.getPackageName(),
                wallpaperInfo.getSettingsActivity());
        c.startActivity(intent);
    }

    protected boolean hasSurfaceView() {
        return getSurfaceView() != null;
    }

    protected boolean isRunning() {
        return !stopped;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public LeenSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public Context getContext() {
        return context;
    }

    public SceneCallback getCallback() {
        return callback;
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
		/*
		 * Set the OpenGL viewport (the box on the screen that we are
		 * drawing into) to the same size as the surface.
		 */
        GLES20.glViewport(0, 0, width, height);
        // The viewport is kept for later screen-to-world math, in the same order glViewport takes.
        this.viewport = new int[]{0, 0, width, height};
		/*
		 * Create a new perspective projection matrix. The height is always 2.0
		 * and the width varies according to the aspect ratio of the screen.
		 */
        float ratio = (float) width / height;
        // Height spans -1..1 and width scales by aspect. For example, 1080x1920 gives ratio
        // 0.5625, so x spans -0.5625..0.5625.
        float left = -ratio;
        float right = ratio;
        float bottom = -1.0f;
        float top = 1.0f;
        float near = getNearPlane();
        float far = getFarPlane();
        Matrix.frustumM(this.projectionMatrix, 0, left, right, bottom, top,
                near, far);
        // Both branches reapply the camera so the view matrix is rebuilt against the new
        // projection.
        if (this.cameraPos != 0f) {
            setCameraPos(this.cameraPos);
        } else {
            setCameraPos(0f);
        }
        // Scenes are hidden after a surface change that follows creation. Subclasses decide when
        // to show them again.
        if (this.surfaceCreated) {
            setVisible(false);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.surfaceCreated = true;
    }

    public abstract void setCameraPos(float f);

}
