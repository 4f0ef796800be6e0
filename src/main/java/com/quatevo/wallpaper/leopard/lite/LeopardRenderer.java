/*
 * Renders the leopard wallpaper. The constructor builds the scene and starts the native renderer.
 * onSurfaceCreated sets blending, binds the scene to the surface for the current orientation, and
 * builds the settings button and loading sprite. onSurfaceChanged rebuilds orientation-dependent
 * parts and pushes the shared modelViewMatrix and projectionMatrix to all of them, and onDrawFrame
 * slides the camera with the scroll offset. Preferences are re-read on each visibility change.
 * Touch moves hit-test the button, swipes go to the scene, long presses move its light, and stop
 * releases everything.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.math.VectorMath;
import com.quatevo.leengl.wallpaper.LeenRenderer;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.wallpaper.sprite.DirectButtonSprite;
import com.quatevo.wallpaper.utils.NativeGL;
import com.quatevo.wallpaper.utils.LoadingSprite;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for the leopard scene; input and visibility handling wait until spritesCreated is set in
 * onSurfaceCreated.
 */
public class LeopardRenderer extends LeenRenderer
{
	private TropicalScene scene;

	private DirectButtonSprite directButton;
	private LoadingSprite loadingSprite;

	private boolean landscape;
	private boolean spritesCreated = false;
	/**
	 * Set from show_direct_button; it gates both drawing the button and reacting to touches on it.
	 */
	private boolean showDirectButton = true;

	private SharedPreferences prefs;

	private void createDirectButton(boolean landscape)
	{
		// Size and corner offsets depend on orientation: landscape uses 0.5 with offsets 3.9 and
		// 2.0, portrait uses 0.3 with 1.35 and 1.9.
		float scale = landscape ? 0.5f : 0.3f;
		float offsetX = landscape ? 3.9f : 1.35f;
		float offsetY = landscape ? 2.0f : 1.9f;

		directButton = new DirectButtonSprite(
				getSurfaceView(),
				scale,
				TropicalScene.getMultiTextureShader(scene, getContext()),
				offsetX,
				offsetY);
	}

	private void createLoadingSprite()
	{
		loadingSprite = new LoadingSprite(getSurfaceView(), TropicalScene.getSingleTextureShader(scene, getContext()));
	}

	private void applyFpsSettings()
	{
		setFrameLimited(prefs.getBoolean("limit_fps", false));
		setFrameRate(prefs.getInt("fps", 30));
	}

	/**
	 * Dereferences directButton, so it must run only after onSurfaceCreated; both adjustments
	 * default to 0.
	 */
	private void applyButtonSettings()
	{
		showDirectButton = prefs.getBoolean("show_direct_button", true);
		directButton.setAnchor(prefs.getString("button_position", "topright"),
							   prefs.getInt("h_adjustment", 0),
							   prefs.getInt("v_adjustment", 0));
	}

	public LeopardRenderer(Context context)
	{
		super(context);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		scene = new TropicalScene();
		NativeGL.init(context, this);
	}

	@Override
	public void onTouchMove(float normalizedX, float normalizedY)
	{
		if (!spritesCreated || !isRunning() || !hasSurfaceView())
			return;

		// Handle button click
		Vector2 point = VectorMath.unproject(normalizedX, normalizedY,
				directButton.getModelMatrix(),
				modelViewMatrix,
				projectionMatrix,
				viewport, getNearPlane(), getFarPlane());

		// containsPoint treats a null unprojection result as a miss.
		if (showDirectButton && directButton.containsPoint(point))
			openSettings();
	}

	@Override
	public void onSwipe(float normalizedX, float normalizedY)
	{
		if (!spritesCreated || !isRunning() || !hasSurfaceView())
			return;

		scene.onTouched(normalizedX, normalizedY);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		if (!spritesCreated || !isRunning() || !hasSurfaceView())
			return;

		// virt_screens defaults to 5 virtual screens.
		getCallback().setVirtualScreenCount(prefs.getInt("virt_screens", 5));

		applyFpsSettings();
		applyButtonSettings();

		// The full apply is forced on the first call while initPending is set, even when hidden,
		// and the flag is then cleared. Example: a hidden first call passes true, and a later
		// hidden call passes false.
		TropicalScene.applyPreferences(scene, prefs, visible || initPending);
		if (initPending)
			initPending = false;
	}

	/**
	 * The same near and far planes are passed to every unproject call in this class.
	 */
	@Override
	protected float getNearPlane() { return 1.0f; }

	@Override
	protected float getFarPlane() { return 100f; }

	@Override
	public void onLongPress(float normalizedX, float normalizedY)
	{
		if (!spritesCreated || !isRunning() || !hasSurfaceView())
			return;

		// Without the MiddleBackground layer, long presses are ignored. Otherwise the touch is
		// unprojected into the model space of its main quad, and that point becomes the light
		// source.
		QuadLayer background = TropicalScene.findItem(scene, "MiddleBackground");
		if (background == null)
			return;
		
		Vector2 point = VectorMath.unproject(normalizedX, normalizedY,
				background.getQuadModelMatrix("main"),
				modelViewMatrix,
				projectionMatrix,
				viewport, getNearPlane(), getFarPlane());
		
		if (point != null)
			scene.setLightSource(point);
	}

	@Override
	public void stop()
	{
		super.stop();

		// Releases the scene's layers and programs before the scene is dropped.
		TropicalScene.release(scene, true);
		scene = null;
		
		// The sprites are only built in onSurfaceCreated, so they can still be null when stop
		// runs.
		if (loadingSprite != null)
		{
			loadingSprite.destroy();
			loadingSprite = null;
		}

		if (directButton != null)
		{
			directButton.destroy();
			directButton = null;
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (!isRunning() || !hasSurfaceView())
			return;
		
		// Timed from before rendering, so limitFrameRate sees the whole frame's work.
		long frameStart = SystemClock.uptimeMillis();

		float x = getCallback().getScrollOffset();
		float range = 4f;
		// Maps the scroll offset onto a span of 4 units: offset 0 puts the camera at -2, offset
		// 0.5 at 0, and offset 1 at 2.
		setCameraPos(-range / 2 + x * range);

		NativeGL.render(scene, loadingSprite);

        if (!surfaceReady && showDirectButton)
        {
            // Given the same x as the camera, so the button keeps its screen position while the
            // scene scrolls.
            directButton.setX(-range / 2 + x * range);
            directButton.placeAndDraw();
        }

		limitFrameRate(frameStart, SystemClock.uptimeMillis());
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		if (!isRunning() || !hasSurfaceView())
			return;
		
		landscape = (width > height);
		// The orientation is read from the previous viewport (x, y, width, height) before
		// super.onSurfaceChanged runs. With no viewport yet, it counts as portrait.
		boolean lastOrientationIsLandscape = (viewport != null) && (viewport[2] > viewport[3]);
		
		// On an orientation flip after init, the scene's host parts are released without the full
		// release and rebuilt, and the button is recreated with the new size. setVisible(true)
		// must follow createDirectButton, because it re-anchors the new button from the
		// preferences.
		if (!initPending && landscape != lastOrientationIsLandscape)
		{
			TropicalScene.release(scene, false);
			TropicalScene.applyHost(scene, getSurfaceView(), landscape);
			directButton.destroy();
			createDirectButton(landscape);
			setVisible(true);
		}

		super.onSurfaceChanged(gl, width, height);

		// Pushed after super.onSurfaceChanged, so every sprite and the scene get the matrices as
		// it leaves them.
		directButton.setMatrices(modelViewMatrix, projectionMatrix);
		loadingSprite.setMatrices(modelViewMatrix, projectionMatrix);

		TropicalScene.applyMatrices(scene, modelViewMatrix, projectionMatrix);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig)
	{
		super.onSurfaceCreated(gl, eglConfig);

		if (!isRunning() || !hasSurfaceView())
			return;

		// With depth testing off, draw order alone decides overlap. The ONE and
		// ONE_MINUS_SRC_ALPHA blend expects colors premultiplied by alpha.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// No surface size is known yet, so orientation comes from the display metrics.
		landscape = (metrics.widthPixels > metrics.heightPixels);

		// Bound before the sprites are built, because both take their shader programs from the
		// scene.
		TropicalScene.applyHost(scene, getSurfaceView(), landscape);

		createDirectButton(landscape);
		createLoadingSprite();

		// Marks the button and loading sprite as created so input and visibility updates can use them.
		spritesCreated = true;
	}
	
	@Override
	public void setCameraPos(float x)
	{
		// The eye sits at (x, 0, 0) and looks at (x, 0, -1) with +y up, so the camera only slides
		// along x, looking down negative z.
		Matrix.setLookAtM(modelViewMatrix, 0, x, 0f, 0f, x, 0f, -1f, 0f, 1f, 0f);
		cameraPos = x;
	}
}
