/*
 * Draws the leopard's two front paws as two quads that bob in opposite phase and share one tint
 * that follows the colour state. onTick records the tick time and recomputes the tint. draw then
 * lets the base layer visit each quad: onBeforeDraw advances that paw's PathMover, onAfterDraw
 * pushes the tint, and draw finally stores the tick as the previous frame time. The right paw
 * drives the cycle: when its bobbing ends it glides back to rest, then both movers are dropped and
 * rebuilt after a random pause.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.schedule.PathMover;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * The leopard's two front paws, lifted in turn.
 *
 */
public class PawsLayer extends QuadLayer {

	private long currentTime;
	/**
	 * Tick time of the last drawn frame, set at the end of draw. Zero means no frame yet, so
	 * onTick seeds it and the first mover step spans no time.
	 */
	private long lastFrameTime;
	private WeakReference<LeopardActor> leopardRef;
	private boolean isLarge;
	private float[] hueColor = new float[3];
	private float bounceOffset = 0.025f;
	/**
	 * Active mover per paw name. It is emptied once the right paw is back in place, which holds
	 * both paws until nextReturnTime.
	 */
	private Hashtable<String, PathMover> pawStates = new Hashtable<String, PathMover>(2);
	private Hashtable<State, float[]> stateColors = new Hashtable<State, float[]>();
	/**
	 * Tick time at which the movers are rebuilt; zero means no restart is pending.
	 */
	private long nextReturnTime = 0l;

	public PawsLayer(LeopardActor leopard, LeenSurfaceView surfaceView,
			int program, boolean largeItems) {
		super(program);
		this.lastFrameTime = 0l;
		this.leopardRef = new WeakReference<LeopardActor>(leopard);
		this.isLarge = largeItems;
		float size = largeItems ? 2.35f : 1.7f;
		addQuad(surfaceView, "left", size, size);
		setQuadPosition(getName(), largeItems ? new Vector2(-1.16f, 0.0f)
				: new Vector2(-0.9f, 0.0f), null);
		addQuad(surfaceView, "right", size, size);
		setQuadPosition(getName(), largeItems ? new Vector2(1.16f, 0.0f) : new Vector2(
				0.9f, 0.0f), null);
		setDepth(-4.999f);
		resetPawMovers();
		// Tint per colour state; two states given equal values show no change while blending
		// between them. A state returned by getCurrent or next that has no entry here would leave
		// updateHueColor reading a null array.
		this.stateColors.put(State.RISING, new float[] { 0.247f, 0.459f, 0.718f });
		this.stateColors.put(State.PAUSED, new float[] { 0.937f, 0.933f, 0.745f });
		this.stateColors.put(State.FLASHING, new float[] { 0.937f, 0.933f, 0.745f });
		this.stateColors.put(State.HIDDEN, new float[] { 1.0f, 1.0f, 1.0f });
		this.stateColors.put(State.DIMMING, new float[] { 1.0f, 1.0f, 1.0f });
		this.stateColors.put(State.FADING, new float[] { 0.922f, 0.902f, 0.694f });
		this.stateColors.put(State.STARTING, new float[] { 0.922f, 0.902f, 0.694f });
		this.stateColors.put(State.SHOWN, new float[] { 0.247f, 0.459f, 0.718f });
	}

	private void updatePaw(String pawName) {
		PathMover pathMover = pawStates.get(pawName);
		// A missing mover means the paws are paused. The first paw to see that the pause has
		// expired rebuilds both movers and clears the timer, so the other paw then finds its new
		// mover directly.
		if (null == pathMover
				&& 0 != nextReturnTime
				&& currentTime >= nextReturnTime) {
			resetPawMovers();
			nextReturnTime = 0l;
			pathMover = pawStates.get(pawName);
		}
		if (null == pathMover)
			return;
		boolean end = pathMover.update(currentTime, lastFrameTime, true);
		getPawSprite(pawName).translate(pathMover.position.x, pathMover.position.y, 0.0f);
		// A mover tagged sleep or angry keeps moving but never enters the return logic below.
		if (null != pathMover.tag) {
			if (pathMover.tag.equals("sleep") || pathMover.tag.equals("angry")) {
				return;
			}
		}
		// Only the right paw's end is watched; the left paw's mover runs out on its own repeat
		// count.
		if (end && pawName.equals("right")) {
			if (null == pathMover.tag) {
				// The bobbing has ended, so one non-ping-pong pass back to the origin is queued
				// and tagged return.
				pathMover.setTarget(Vector2.zero());
				pathMover.setPingPong(false);
				pathMover.setRepeatCount(1);
				pathMover.tag = "return";
				return;
			}
			if (null != pathMover.tag && pathMover.tag.equals("return")) {
				// Back in place: both paws stop, and start again after a random wait
				this.pawStates.clear();
				// For example, at currentTime 50000 a draw of 9000 schedules the restart at 59000.
				nextReturnTime = currentTime + MathUtil.randomInt(8000, 15000);
			}
		}
	}

	private void resetPawMovers() {
		// The left paw starts at rest and rises to 0.13, while the right paw starts raised and
		// drops to zero, which puts them in opposite phase.
		PathMover leftPaw = new PathMover(Vector2.zero(), 0.001f, true, true);
		this.pawStates.put("left", leftPaw);
		leftPaw.setTarget(new Vector2(0.0f, 0.13f));
		leftPaw.setPingPong(true);
		leftPaw.setRepeatCount(3);
		leftPaw.tag = null;
		PathMover rightPaw = new PathMover(new Vector2(0.0f, 0.13f), 0.001f,
				true, true);
		this.pawStates.put("right", rightPaw);
		rightPaw.setTarget(Vector2.zero());
		rightPaw.setPingPong(true);
		rightPaw.setRepeatCount(3);
		rightPaw.tag = null;
	}

	private void updateHueColor() {
		if (!StateManager.getCurrent().hasDuration()) {
			System.arraycopy(this.stateColors.get(StateManager
					.getCurrent()), 0, this.hueColor, 0, 3);
			return;
		}
		// Timed states mix linearly from the current state's colour to the next state's by
		// progress. For example, a channel going from 0.247 to 0.937 at progress 0.5 gives 0.592.
		float blend = StateManager.progress(0);
		float[] fromColors = this.stateColors.get(StateManager
				.getCurrent());
		float[] toColors = this.stateColors.get(StateManager
				.getCurrent().next());
		for (int i = 0; i < 3; i++) {
			this.hueColor[i] = (fromColors[i] * (1.0f - blend) + toColors[i]
					* blend);
		}
	}

	@Override
	protected TexturedSprite createSprite(LeenSurfaceView surfaceView,
			float width, float height) {
		return new OverlaySprite(surfaceView, width, height);
	}

	@Override
	public void onTick(long tickTimeMs, boolean phaseChanged) {
		this.currentTime = tickTimeMs;
		if (0 == this.lastFrameTime)
			this.lastFrameTime = tickTimeMs;
		updateHueColor();
	}

	@Override
	protected void onAfterDraw(String name) {
		setUniform3f("hueColor", this.hueColor[0], this.hueColor[1],
				this.hueColor[2]);
	}

	@Override
	public void applySetting(String name, boolean visible) {
		setQuadTextures("left", "Leopard/paw_left.pkm", "Leopard/paw_left_alpha.pkm");
		setQuadTextures("right", "Leopard/paw_right.pkm", "Leopard/paw_right_alpha.pkm");
		for (int i = 0; i < getQuadCount(); i++) {
			String quadName = getNameAt(i);
			getPawSprite(quadName).bindTextureToUnit(0, 0);
			getPawSprite(quadName).bindTextureToUnit(1, 1);
		}
	}

	@Override
	protected void onBeforeDraw(String name) {
		updatePaw(name);
	}

	@Override
	public TexturedSprite getQuad(String name) {
		return getPawSprite(name);
	}

	public OverlaySprite getPawSprite(String name) {
		return (OverlaySprite) super.getQuad(name);
	}

	@Override
	public void draw() {
		setScrollOffset(this.bounceOffset, isLarge ? -1.8f : -2.2f);
		super.draw();
		// This runs after every quad has been updated, so the next frame's movers measure their
		// step from this tick.
		this.lastFrameTime = this.currentTime;
	}

	@Override
	public void reset() {
		super.reset();
		this.leopardRef.clear();
	}

	@Override
	public String getLayerName() {
		return "Paws";
	}
}
