package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.wallpaper.EdgeAlignment;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

/**
 * The far sky: one quad showing the current phase's sky, blended into the next one's while a
 * transition runs.
 * 
 */
public class SkyLayer extends QuadLayer {

	private boolean tilted;
	private int transitionProgram;
	private int steadyProgram;

	public SkyLayer(LeenSurfaceView surfaceView, int steadyProgram, int transitionProgram,
			boolean tilted) {
		super(0);
		this.tilted = tilted;
		this.steadyProgram = steadyProgram;
		this.transitionProgram = transitionProgram;
		// The tilted layout uses a larger quad and a -40 vertical scroll in draw.
		float dim = tilted ? 380.0F : 220.0F;
		addQuad(surfaceView, "main", dim, dim);
		setQuadAnchor(getName(), EdgeAlignment.RightOf, null);
		setDepth(-100.0F);
		// Each state maps to a pair of sky textures, the current one and the one it fades into.
		// States are set in pairs that share the same images.
		StateManager.setSkyTextures(State.PAUSED, "Sky/far_sky_sunrise.pkm",
				"Sky/far_sky_day.pkm");
		StateManager.setSkyTextures(State.FLASHING, "Sky/far_sky_sunrise.pkm",
				"Sky/far_sky_day.pkm");
		StateManager.setSkyTextures(State.HIDDEN, "Sky/far_sky_day.pkm",
				"Sky/far_sky_sunset.pkm");
		StateManager.setSkyTextures(State.DIMMING, "Sky/far_sky_day.pkm",
				"Sky/far_sky_sunset.pkm");
		StateManager.setSkyTextures(State.FADING, "Sky/far_sky_sunset.pkm",
				"Sky/far_sky_night.pkm");
		StateManager.setSkyTextures(State.STARTING, "Sky/far_sky_sunset.pkm",
				"Sky/far_sky_night.pkm");
		StateManager.setSkyTextures(State.SHOWN, "Sky/far_sky_night.pkm",
				"Sky/far_sky_sunrise.pkm");
		StateManager.setSkyTextures(State.RISING, "Sky/far_sky_night.pkm",
				"Sky/far_sky_sunrise.pkm");
		// Starts with the single-texture program; onTick and applySetting switch programs as the
		// state changes.
		setProgram(steadyProgram);
	}

	@Override
	protected TexturedSprite createSprite(LeenSurfaceView surfaceView,
			float width, float height) {
		return new OverlaySprite(surfaceView, width, height);
	}

	@Override
	public void onTick(long tickTimeMs, boolean phaseChanged) {
		// The program and textures switch only on the frame where the day phase moved on.
		if (!phaseChanged)
			return;
		int program = steadyProgram;
		// A steady state shows one texture, so the second unit is turned off. A timed state mixes
		// two textures with the transition program.
		if (!StateManager.getCurrent().hasDuration()) {
			getSkySprite("main").enableTexture(1, false);
			deleteQuadTexture("main", 0);
			appendQuadTextures("main",
					new String[] { StateManager.nextSkyTexture() });
		} else {
			program = transitionProgram;
			getSkySprite("main").enableTexture(1, true);
		}
		setProgram(program);
	}

	@Override
	protected void onAfterDraw(String name) {
		if (!StateManager.getCurrent().hasDuration())
			return;
		// Only the two-texture program reads transitionFactor, so a steady state skips setting it.
		setUniform1f("transitionFactor", StateManager.progress(0));
	}

	@Override
	public void applySetting(String name, boolean visible) {
		// Old textures are dropped before the current state's pair is loaded, so a state change
		// does not keep the previous images.
		unloadTextures();
		setQuadTextures("main", StateManager.currentSkyTexture(), StateManager.nextSkyTexture());
		getSkySprite("main").bindTextureToUnit(0, 0);
		getSkySprite("main").bindTextureToUnit(1, 1);
		if (StateManager.getCurrent().hasDuration()) {
			setProgram(transitionProgram);
			getSkySprite("main").enableTexture(1, true);
		} else {
			setProgram(steadyProgram);
			getSkySprite("main").enableTexture(1, false);
		}
	}

	@Override
	public TexturedSprite getQuad(String name) {
		return getSkySprite(name);
	}

	public OverlaySprite getSkySprite(String name) {
		return (OverlaySprite) super.getQuad(name);
	}

	@Override
	public void draw() {
		setScrollOffset(0.0f, tilted ? -40.0F : 0.0f);
		super.draw();
	}

	@Override
	public String getLayerName() {
		return "Sky";
	}

}
