/*
 * The static helpers accept a scene that may be null and forward to the abstract hooks, so callers
 * need no null checks. A null scene yields a fallback value instead: -1 for shaders, null for item
 * lookup, false for readiness, and nothing for the void actions. Subclasses implement item
 * storage, shader loading, preference application, host attachment, layer release, matrix setting
 * and per-frame advance.
 */
package com.quatevo.leengl.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SceneBase {
	
	public static int getSingleTextureShader(SceneBase s, Context c) {
        // Returns -1 when there is no scene.
        return s == null ? -1 : s.loadSingleTextureShader(c);
    }
	
	public static QuadLayer findItem(SceneBase s, String key) {
        // hasItems is checked first, so lookupItem is called only on a scene that reports items.
        if (s == null || !s.hasItems()) {
            return null;
        }
        return s.lookupItem(key);
    }
	
	protected abstract QuadLayer lookupItem(String name);
	protected abstract boolean hasItems();
	
	protected abstract int loadSingleTextureShader(Context c);
	
	protected abstract void addItem(QuadLayer layer);
	
	public static void applyPreferences(SceneBase s, SharedPreferences pref,
            boolean preferencesChanged) {
        // Needs both a scene and preferences; either one missing makes this a no-op.
        if (s == null || pref == null) {
            return;
        }
        // preferencesChanged is passed through as the force flag.
        s.loadPreferences(pref, preferencesChanged);
    }
	
	protected abstract void loadPreferences(SharedPreferences prefs, boolean force);
	
	protected abstract void loadPreferencesFlags(SharedPreferences prefs,
	            boolean flagOnly, boolean force);
	
	/**
	 * Needs both a scene and a host view before the subclass attaches to it.
	 */
	public static void applyHost(SceneBase s, LeenSurfaceView host, boolean wide) {
        if (s == null || host == null) {
            return;
        }
        s.attachHost(host, wide);
    }
	
	protected abstract void attachHost(LeenSurfaceView host, boolean wide);
	
	public static void release(SceneBase s, boolean hide) {
        if (s == null) {
            return;
        }
        s.releaseLayers(hide);
    }

	protected abstract void releaseLayers(boolean hide);
	
	/**
	 * The arrays are passed through untouched; what the subclass keeps of them is up to it.
	 */
	public static void applyMatrices(SceneBase s, float[] view, float[] projection) {
        if (s == null) {
            return;
        }
        s.setMatrices(view, projection);
    }
	
	protected abstract void setMatrices(float[] view, float[] projection);
	
	public static boolean isReady(SceneBase s) {
        if (s == null) {
            return false;
        }
        return s.checkReady();
    }
	
	/**
	 * Public, unlike the other hooks, so it can be called directly when the scene is known to be
	 * non-null.
	 */
	public abstract boolean checkReady();
	
	public static int getMultiTextureShader(SceneBase s, Context c) {
        if (s == null) {
            return -1;
        }
        return s.loadMultiTextureShader(c);
    }
	
	protected abstract int loadMultiTextureShader(Context c);
	
	/**
	 * No static wrapper forwards to this or removeItem; callers invoke them on the instance.
	 */
	protected abstract void advanceFrame();
	
	protected abstract boolean removeItem(QuadLayer layer);
	
	/**
	 * Returns exactly what isReady returns, including false for null.
	 */
	public static boolean isActive(SceneBase s) {
		return isReady(s);
	}
	
}
