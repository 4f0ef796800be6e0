/*
 * Stand-in for the device's EGL under Robolectric (test code only): a Robolectric shadow of
 * GLSurfaceView's inner EglHelper. Robolectric has no EGL, so these methods make no display,
 * context or surface; they let GLSurfaceView's own GL thread run and call its renderer as on a
 * device: onSurfaceCreated once (null GL10 and EGLConfig), onSurfaceChanged, onDrawFrame
 * continuously (swap paces the frames), and queueEvent's runnables.
 */
package com.quatevo.leengl.egl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
    /** About 60 frames a second. */
    private static final long FRAME_MILLIS = 16;

    @Implementation
    protected void start() {
    }

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    @Implementation
    protected GL createGL() {
        // The real helper returns the EGL context's GL here; this one gives none.
        return null;
    }

    @Implementation
    protected int swap() {
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
        }
        return EGL10.EGL_SUCCESS;
    }

    @Implementation
    protected void destroySurface() {
    }

    @Implementation
    protected void finish() {
    }
}
