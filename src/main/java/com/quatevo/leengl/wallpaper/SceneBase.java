package com.quatevo.leengl.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Scene contract. The static helpers accept a null scene and return a neutral result, so callers
 * need no null checks.
 */
public abstract class SceneBase {
	
	public static int getCount(SceneBase s, Context c) {
        // -1 means there is no scene, which is distinct from a scene with zero items.
        return s == null ? -1 : s.countItems(c);
    }
	
	public static QuadLayer findItem(SceneBase s, String key) {
        // hasItems is checked first so lookupItem never runs on an empty scene.
        if (s == null || !s.hasItems()) {
            return null;
        }
        return s.lookupItem(key);
    }
	
	protected abstract QuadLayer lookupItem(String str);
	protected abstract boolean hasItems();
	
	protected abstract int countItems(Context c);
	
	protected abstract void addItem(QuadLayer layer);
	
	public static void applyPreferences(SceneBase s, SharedPreferences pref,
            boolean preferencesChanged) {
        // Nothing is loaded without both a scene and preferences.
        if (s == null || pref == null) {
            return;
        }
        s.loadPreferences(pref, preferencesChanged);
    }
	
	protected abstract void loadPreferences(SharedPreferences sp, boolean b);
	
	protected abstract void loadPreferencesFlags(SharedPreferences sp,
	            boolean b, boolean b2);
	
	public static void applyService(SceneBase s, LeenSurfaceView svc, boolean preferencesChanged) {
        if (s == null || svc == null) {
            return;
        }
        s.attachService(svc, preferencesChanged);
    }
	
	protected abstract void attachService(LeenSurfaceView svc, boolean b);
	
	public static void applyVisible(SceneBase s, boolean b) {
        if (s == null) {
            return;
        }
        s.setVisibleState(b);
    }

	protected abstract void setVisibleState(boolean b);
	
	public static void applyMatrices(SceneBase s, float[] m1, float[] m2) {
        if (s == null) {
            return;
        }
        s.setMatrices(m1, m2);
    }
	
	protected abstract void setMatrices(float[] ms, float[] ms1);
	
	public static boolean isReady(SceneBase s) {
        if (s == null) {
            return false;
        }
        return s.checkReady();
    }
	
	public abstract boolean checkReady();
	
	public static int getMode(SceneBase s, Context c) {
        if (s == null) {
            // -1 means there is no scene.
            return -1;
        }
        return s.computeMode(c);
    }
	
	protected abstract int computeMode(Context c);
	
	protected abstract void reset();
	
	protected abstract boolean removeItem(QuadLayer layer);
	
	public static boolean isActive(SceneBase s) {
		// Same as isReady.
		return isReady(s);
	}
	
}
