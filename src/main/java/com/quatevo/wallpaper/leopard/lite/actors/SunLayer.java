/*
 * Draws the sun and a streak quad twice its size that spins around it, both tinted by the colour
 * state. While the state manager is unlocked, onTick shows the layer only in daytime states and
 * places the sun on a downward parabola according to how far the local clock has passed PAUSED's
 * start, at a speed set by applySetting. When locked, the sun sits at a fixed point and
 * applySetting decides visibility. draw applies the position as the scroll offset, and
 * onBeforeDraw turns the streak on each frame.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.schedule.TimeOfDay;
import com.quatevo.leengl.wallpaper.EdgeAlignment;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

import java.util.Calendar;

/**
 * The sun and its turning streak, moved along a parabola across the sky through the day.
 * 
 */
public class SunLayer extends QuadLayer {

	private long currentTime;
	private boolean isLarge;
	private float[] hueColor = new float[3];
	private long lastTime = 0l;
	/**
	 * Streak rotation, lowered by one unit per second of tick time and reset to zero once its
	 * magnitude reaches 360.
	 */
	private float streakAngle = 0.0f;
	/**
	 * Horizontal units per millisecond. It stays zero until applySetting runs while unlocked,
	 * which keeps the sun at its starting x.
	 */
	private float speedFactor = 0.0f;
	private float sunX = 0.0f;
	/**
	 * 55 is the parabola's peak height, reached at x = 0.
	 */
	private float sunY = 55.0f;

	public SunLayer(LeenSurfaceView surfaceView, int program,
			boolean largeCanvas) {
		super(program);
		this.isLarge = largeCanvas;
		float dim = largeCanvas ? 40.0F : 28.0F;
		addQuad(surfaceView, "sun", dim, dim);
		setQuadAnchor(getName(), EdgeAlignment.RightOf, null);
		setQuadDepth(getName(), -99.0F);
		setQuadTextures(getName(), "Sky/Sun/sun.pkm", "Sky/Sun/sun_alpha.pkm");
		float bigDim = dim * 2.0F;
		addQuad(surfaceView, "streak", bigDim, bigDim);
		// The streak is placed at zero offset from the quad named by getPreviousName.
		setQuadPosition(getName(), Vector2.zero(), getPreviousName());
		setQuadDepth(getName(), -98.999F);
		setQuadTextures(getName(), "Sky/Sun/sun_streak.pkm",
				"Sky/Sun/sun_streak_alpha.pkm");
		for (int i = 0; i < getQuadCount(); i++) {
			String quadName = getNameAt(i);
			getSunSprite(quadName).bindTextureToUnit(0, 0);
			getSunSprite(quadName).bindTextureToUnit(1, 1);
		}
	}

	private float nextStreakAngle() {
		float degrees = this.streakAngle
				- (float) (this.currentTime - this.lastTime) * 0.001f;
		this.streakAngle = degrees;
		if (Math.abs(this.streakAngle) >= 360.0f)
			this.streakAngle = 0.0f;
		this.lastTime = this.currentTime;
		return this.streakAngle;
	}

	private Vector2 computeSunPosition() {
		if (StateManager.isLocked())
			return new Vector2(isLarge ? 70.0f : 20.0f, 55.0f);
		return new Vector2(this.sunX, this.sunY);
	}

	@Override
	protected TexturedSprite createSprite(LeenSurfaceView surfaceView,
			float width, float height) {
		return new OverlaySprite(surfaceView, width, height);
	}

	@Override
	public void onTick(long tickTimeMs, boolean phaseChanged) {
		this.currentTime = tickTimeMs;
		// Steady states copy their colours; timed states blend linearly into the next state's
		// colours by progress.
		if (!StateManager.getCurrent().hasDuration()) {
			System.arraycopy(StateManager.currentColors(), 0, this.hueColor, 0,
					3);
		} else {
			float blend = StateManager.progress(0);
			float[] fromColors = StateManager.currentColors();
			float[] toColors = StateManager.colorsOf(StateManager.getCurrent()
					.next());
			for (int i = 0; i < 3; i++) {
				hueColor[i] = fromColors[i] * (1.0f - blend) + toColors[i]
						* blend;
			}
		}
		// While locked, only the tint updates; visibility comes from applySetting and the position
		// from computeSunPosition.
		if (StateManager.isLocked())
			return;
		layerVisible = StateManager.getCurrent().equals(State.PAUSED)
				|| StateManager.getCurrent().equals(State.FLASHING)
				|| StateManager.getCurrent().equals(State.HIDDEN)
				|| StateManager.getCurrent().equals(State.DIMMING)
				|| StateManager.getCurrent().equals(State.FADING);
		if (!layerVisible)
			return;
		// The sun moves along a parabola by the milliseconds passed today.
		Calendar calendar = Calendar.getInstance();
		// The number of milliseconds since local midnight.
		long currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 3600000
				+ calendar.get(Calendar.MINUTE) * 60000 + calendar.get(Calendar.SECOND) * 1000
				+ calendar.get(Calendar.MILLISECOND);
		// The local currentTime is wall-clock time and shadows the tick-time field, which keeps
		// its value from above.
		long currentTimeMsDiff = currentTime - State.PAUSED.getStart()
				.toMillis();
		// speedFactor spreads 300 or 140 units over the span from PAUSED's start to FADING's end,
		// so x runs from 150 to -150 or from 70 to -70. At x = ±150 the large curve gives y =
		// -0.0045*22500 + 55 = -46.25; at x = ±70 the small curve gives -52.8.
		if (isLarge) {
			this.sunX = 150.0f - (float) currentTimeMsDiff * speedFactor;
			this.sunY = (-0.0045f * this.sunX * this.sunX + 55.0f);
		} else {
			this.sunX = (70.0f - (float) currentTimeMsDiff * speedFactor);
			this.sunY = (-0.022f * this.sunX * sunX + 55.0f);
		}
	}

	@Override
	protected void onAfterDraw(String name) {
		setUniform3f("hueColor", hueColor[0], hueColor[1], hueColor[2]);
	}

	@Override
	public void applySetting(String name, boolean visible) {
		if (StateManager.isLocked()) {
			// While locked, the sun shows only in HIDDEN.
			layerVisible = StateManager.getCurrent().equals(State.HIDDEN);
		} else {
			long millis = TimeOfDay.differenceMillis(State.FADING.getEnd(),
					State.PAUSED.getStart());
			// For example, a span of 43200000 ms gives 300/43200000, about 6.9e-6 units per ms for
			// the large canvas.
			this.speedFactor = ((this.isLarge ? 300 : 140) / (float) millis);
		}
	}

	@Override
	protected void onBeforeDraw(String name) {
		// Only the streak gets a rotation here, once per draw.
		if (!name.equals("streak"))
			return;
		getSunSprite(name).rotateZ(0.0F, 0.0F, nextStreakAngle());
	}

	@Override
	public TexturedSprite getQuad(String name) {
		return getSunSprite(name);
	}

	public OverlaySprite getSunSprite(String name) {
		return (OverlaySprite) super.getQuad(name);
	}

	@Override
	public void draw() {
		Vector2 position = computeSunPosition();
		setScrollOffset(position.x, position.y);
		super.draw();
	}

	@Override
	public String getLayerName() {
		return "Sun";
	}
}
