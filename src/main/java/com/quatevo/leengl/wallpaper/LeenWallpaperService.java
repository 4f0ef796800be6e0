package com.quatevo.leengl.wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quatevo.leengl.input.SceneCallback;
import com.quatevo.leengl.math.Vector2;

/**
 * Live wallpaper drawn with GL ES 2 by the renderer a subclass makes. Each engine draws into its own
 * surface through a LeenSurfaceView and passes on what the wallpaper host sends: surface,
 * visibility, offsets, touches (in normalized device form: -1..1, y up) and destroy. Renderer calls
 * run on the GL thread.
 */
public abstract class LeenWallpaperService extends WallpaperService {

    /**
     * Called in each engine's onCreate, and the renderer is then bound to that engine's view.
     */
    public abstract LeenRenderer getRenderer();

    /**
     * Read when the engine is created and again each time the wallpaper becomes visible.
     */
    public abstract ScrollMode getScrollMode();

    @Override
    public Engine onCreateEngine() {
        return new LeenEngine();
    }

    /**
     * Engine of one wallpaper instance, and its renderer's SceneCallback. The scroll offset runs
     * 0..1: the launcher's xOffset where the scroll mode follows the launcher, else the user's own
     * position over the virtual screens, which a horizontal swipe moves by one screen.
     */
    public class LeenEngine extends Engine implements SceneCallback {
        private EngineSurfaceView view;
        private LeenRenderer renderer;
        private GestureDetector gestureDetector;
        private volatile ScrollMode scrollMode;
        /**
         * Start at 1 so the touch mapping never divides by zero before the first onSurfaceChanged.
         */
        private int width = 1;
        private int height = 1;
        /**
         * Volatile because these are written on the engine's thread and read by the renderer on
         * the GL thread through getScrollOffset.
         */
        private volatile int virtualScreenCount = 1;
        private volatile float customOffset = 0.5f;
        private volatile float launcherOffset = 0.5f;
        /**
         * Not volatile: only onOffsetsChanged, on the engine's thread, uses it.
         */
        private boolean launcherOffsetSent = false;
        /**
         * Once set it is never cleared for the life of the engine.
         */
        private volatile boolean launcherScrolls = false;

        /** The view draws into the engine's surface, which GLSurfaceView's constructor asks for. */
        private class EngineSurfaceView extends LeenSurfaceView {
            EngineSurfaceView() {
                super(LeenWallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Gives GLSurfaceView the wallpaper's surface instead of the view's own, which is
                // never shown.
                return getSurfaceHolder();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the engine receives no onTouchEvent calls.
            setTouchEventsEnabled(true);
            scrollMode = getScrollMode();

            view = new EngineSurfaceView();
            // The engine passes the surface's events on itself (onSurfaceCreated and the rest).
            view.getHolder().removeCallback(view);
            // Must come before setRenderer, which starts the GL thread.
            view.setEGLContextClientVersion(2);
            // Keeps the GL context, with its textures and programs, across onPause where the
            // device allows it.
            view.setPreserveEGLContextOnPause(true);
            renderer = getRenderer();
            // Both are set before setRenderer, so the renderer has them when the GL thread first
            // calls it.
            renderer.setSurfaceView(view);
            renderer.setSceneCallback(this);
            view.setRenderer(renderer);

            // Built on the engine's thread, whose looper the detector uses for its timeouts.
            gestureDetector = new GestureDetector(LeenWallpaperService.this, new Gestures());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            view.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Kept for mapping touches into -1..1.
            this.width = width;
            this.height = height;
            view.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The view goes first, so the GL thread lets go of the surface before the engine's
            // super call.
            view.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // The scroll mode may have changed in the settings while the wallpaper was hidden.
                scrollMode = getScrollMode();
                // The view resumes before setVisible(true) is queued and pauses only after
                // setVisible(false) is queued, so the renderer hears it is hidden before drawing
                // stops.
                view.onResume();
            }
            view.queueEvent(new Runnable() {
                public void run() {
                    renderer.setVisible(visible);
                }
            });
            if (!visible) {
                view.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(final float xOffset, final float yOffset,
                final float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
                    yPixelOffset);
            // A launcher that scrolls sends a step, or offsets that change.
            if (xOffsetStep != 0f || (launcherOffsetSent && xOffset != launcherOffset)) {
                launcherScrolls = true;
            }
            // The first offset only sets the baseline; changes are judged from the second one on.
            launcherOffsetSent = true;
            launcherOffset = xOffset;
            // Offsets are recorded even when not followed, so switching to launcher mode starts
            // from the latest one.
            if (followsLauncher()) {
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep);
                    }
                });
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The detector sees every event. Up and cancel are also passed on below, since the
            // detector reports no plain touch-up.
            gestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            // A cancel counts as an up, so the renderer is not left in a touched state.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onTouchUp();
                    }
                });
            }
        }

        @Override
        public void onDestroy() {
            // The GL thread ends first, so no frame runs while the renderer releases its scene.
            view.onDestroy();
            renderer.stop();
            super.onDestroy();
        }

        public float getScrollOffset() {
            // Read on the GL thread; both offsets are volatile.
            return followsLauncher() ? launcherOffset : customOffset;
        }

        public void setVirtualScreenCount(int count) {
            // Changes the step of later swipes; the current offset is kept as it is.
            virtualScreenCount = count;
        }

        private boolean followsLauncher() {
            return scrollMode == ScrollMode.Launcher
                    || (scrollMode == ScrollMode.Auto && launcherScrolls);
        }

        /** Moves the user's own position one virtual screen right (+1) or left (-1), within 0..1. */
        private void scrollScreens(int screens) {
            // For example, 5 screens give a step of 0.25, so the offsets are 0, 0.25 .. 1; with 1
            // screen the step is 0 and swipes never move.
            float step = virtualScreenCount > 1 ? 1f / (virtualScreenCount - 1) : 0f;
            // Clamped so a swipe past the last screen stays at 0 or 1.
            customOffset = Math.max(0f, Math.min(1f, customOffset + screens * step));
        }

        private float normalizedX(MotionEvent e) {
            // For example, with a width of 1080, x 0 gives -1, 540 gives 0 and 1080 gives 1.
            return 2f * e.getX() / width - 1f;
        }

        private float normalizedY(MotionEvent e) {
            // Screen y grows downward, so it is flipped: y 0 gives 1 and the full height gives -1.
            return 1f - 2f * e.getY() / height;
        }

        /** Turns the detector's gestures into the renderer's callbacks, on the GL thread. */
        private class Gestures extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onTouchDown();
                    }
                });
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final float x = normalizedX(e);
                final float y = normalizedY(e);
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onTouchMove(x, y);
                    }
                });
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                final float x = normalizedX(e);
                final float y = normalizedY(e);
                view.queueEvent(new Runnable() {
                    public void run() {
                        // The tap count is always 1 here; double taps go to onDoubleTap.
                        renderer.onTap(1, x, new Vector2(x, y));
                    }
                });
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                final float x = normalizedX(e);
                final float y = normalizedY(e);
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onDoubleTap(x, y);
                    }
                });
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                final float x = normalizedX(e);
                final float y = normalizedY(e);
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onLongPress(x, y);
                    }
                });
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                // A swipe to the left brings the screen on the right.
                if (!followsLauncher() && Math.abs(velocityX) > Math.abs(velocityY)) {
                    // Runs on the engine's thread; customOffset is volatile for the GL thread's
                    // reads.
                    scrollScreens(velocityX < 0 ? 1 : -1);
                }
                final float x = normalizedX(e2);
                final float y = normalizedY(e2);
                // The swipe reaches the renderer in every scroll mode.
                view.queueEvent(new Runnable() {
                    public void run() {
                        renderer.onSwipe(x, y);
                    }
                });
                return true;
            }
        }
    }
}
