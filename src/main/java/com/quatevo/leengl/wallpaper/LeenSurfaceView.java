package com.quatevo.leengl.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * GL ES 2 surface view of a wallpaper. LeenWallpaperService's engine makes one for its own surface
 * (drawing into the engine's SurfaceHolder); sprites and scenes take it for its context.
 */
public class LeenSurfaceView extends GLSurfaceView {

    public LeenSurfaceView(Context context) {
        super(context);
    }

    /**
     * Ends the GL thread. A wallpaper's view is never attached to a window, so nothing else
     * detaches it.
     */
    public void onDestroy() {
        // Calls the detach hook directly; GLSurfaceView stops its GL thread there and waits for
        // it.
        super.onDetachedFromWindow();
    }
}
