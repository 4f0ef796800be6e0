package com.quatevo.leengl.wallpaper;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Starts background texture loads for one surface view and reports each result through a callback.
 */
public class TextureLoader {
    static final Object sharedLock = new Object();
    static volatile int counter;
    private LeenSurfaceView service;
    /**
     * The service is guarded separately from the listener, which uses the instance monitor. This
     * lets either be read from loader threads without blocking on the other.
     */
    private final Object serviceLock = new Object();
    private TextureCallback listener;

    /**
     * Each call returns a new loader, so listeners are never shared between callers.
     */
    public static TextureLoader forService(LeenSurfaceView s) {
        TextureLoader loader = new TextureLoader();
        loader.setService(s);
        return loader;
    }

    public LeenSurfaceView getService() {
        LeenSurfaceView leenSurfaceView;
        synchronized (this.serviceLock) {
            leenSurfaceView = this.service;
        }
        return leenSurfaceView;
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
        synchronized (this.serviceLock) {
            // This returns null once the service is cleared, and getAssets relies on that.
            if (this.service == null) {
                return null;
            }
            Context context = this.service.getContext();
            return context;
        }
    }

    public void setService(LeenSurfaceView s) {
        synchronized (this.serviceLock) {
            this.service = s;
        }
    }

    public AssetManager getAssets() {
        synchronized (this.serviceLock) {
            // getContext takes the same lock again, which Java monitors allow for the same thread.
            Context c = getContext();
            if (c == null) {
                return null;
            }
            AssetManager assets = c.getAssets();
            return assets;
        }
    }

    public synchronized TextureCallback getListener() {
        return this.listener;
    }
}
