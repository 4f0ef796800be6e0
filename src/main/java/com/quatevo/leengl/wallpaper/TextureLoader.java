package com.quatevo.leengl.wallpaper;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Starts background texture loads for one surface view and reports each result through a callback.
 */
public class TextureLoader {
    static final Object sharedLock = new Object();
    static volatile int counter;
    private LeenSurfaceView view;
    /**
     * The view is guarded separately from the listener, which uses the instance monitor. This
     * lets either be read from loader threads without blocking on the other.
     */
    private final Object viewLock = new Object();
    private TextureCallback listener;

    /**
     * Each call returns a new loader, so listeners are never shared between callers.
     */
    public static TextureLoader forView(LeenSurfaceView view) {
        TextureLoader loader = new TextureLoader();
        loader.setView(view);
        return loader;
    }

    public LeenSurfaceView getView() {
        synchronized (this.viewLock) {
            return this.view;
        }
    }

    public synchronized void setListener(TextureCallback listener) {
        this.listener = listener;
    }

    public void loadAsync(String textureFileName, Object tag) {
        // Every call starts its own thread. The tag is passed back unchanged with the loaded
        // texture.
        new TextureLoaderThread(this, textureFileName, tag).start();
    }

    public Context getContext() {
        synchronized (this.viewLock) {
            // This returns null once the view is cleared, and getAssets relies on that.
            if (this.view == null) {
                return null;
            }
            return this.view.getContext();
        }
    }

    public void setView(LeenSurfaceView view) {
        synchronized (this.viewLock) {
            this.view = view;
        }
    }

    public AssetManager getAssets() {
        synchronized (this.viewLock) {
            // getContext takes the same lock again, which Java monitors allow for the same thread.
            Context c = getContext();
            if (c == null) {
                return null;
            }
            return c.getAssets();
        }
    }

    public synchronized TextureCallback getListener() {
        return this.listener;
    }
}
