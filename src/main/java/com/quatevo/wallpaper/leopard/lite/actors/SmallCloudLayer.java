/*
 * Draws one cloud quad whose colour and alpha textures are bound once in the constructor and whose
 * position comes from a SceneSequence on each frame. onTick picks the tint from the colour state.
 * onAfterDraw passes that tint along with a fixed opacity of 0.4. draw looks up the offset by
 * cloud style, scene and sequence slot.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.schedule.SceneSequence;
import com.quatevo.leengl.wallpaper.EdgeAlignment;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.MultiTextureSprite;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.SceneBase;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * A small cloud: one textured quad at 40% opacity, tinted by the colour state and moved along a
 * scene sequence.
 * 
 */
public class SmallCloudLayer extends QuadLayer {

	private String cloudStyle;
	private WeakReference<SceneBase> sceneRef;
	private float[] hueColor = new float[3];
	/**
	 * Cloud number: it picks the texture files, the depth, the sequence slot and the layer name.
	 */
	private int cloudIndex;

	public SmallCloudLayer(LeenSurfaceView surfaceView, TropicalScene scene,
			int program, boolean large, int cloudIndex, String cloudStyle) {
		super(program);
		this.sceneRef = new WeakReference<SceneBase>(scene);
		this.cloudIndex = cloudIndex;
		this.cloudStyle = cloudStyle;
		float dim = large ? 53.0F : 32.0F;
		String cloudPath = "Sky/Clouds/cloud" + cloudIndex;
		addQuad(surfaceView, "cloud", dim, dim);
		setQuadAnchor(getName(), EdgeAlignment.RightOf, null);
		setQuadTextures(getName(), cloudPath + ".pkm", cloudPath + "_alpha.pkm");
		getCloudSprite(getName()).bindTextureToUnit(0, 0);
		getCloudSprite(getName()).bindTextureToUnit(1, 1);
		// Each index sinks the cloud slightly further; for example, index 3 gives -75.03, which
		// keeps clouds of different index at distinct depths.
		setDepth(-75.0f - cloudIndex / 100.0f);
	}

	@Override
	protected TexturedSprite createSprite(LeenSurfaceView surfaceView,
			float width, float height) {
		return new MultiTextureSprite(surfaceView, width, height);
	}

	@Override
	public void onTick(long tickTimeMs, boolean phaseChanged) {
		// Among steady states only SHOWN takes the state colours; every other steady state leaves
		// the cloud untinted white.
		if (!StateManager.getCurrent().hasDuration()) {
			if (StateManager.getCurrent().equals(State.SHOWN)) {
				System.arraycopy(StateManager.currentColors(), 0, hueColor, 0,
						3);
			} else {
				Arrays.fill(this.hueColor, 1.0f);
			}
			return;
		}
		// Among timed states only STARTING and RISING blend; all the others are white.
		if ((!StateManager.getCurrent().equals(State.STARTING))
				&& (!StateManager.getCurrent().equals(State.RISING))) {
			Arrays.fill(this.hueColor, 1.0f);
			return;
		}
		// RISING fades from the current colours to white, and STARTING fades from white to the
		// next state's colours. For example, a channel of 0.4 in RISING at progress 0.25 gives
		// 0.4*0.75 + 0.25 = 0.55.
		float blend = StateManager.progress(0);
		float[] fromColors = StateManager.currentColors();
		float[] toColors = { 1.0f, 1.0f, 1.0f };
		if (StateManager.getCurrent().equals(State.STARTING)) {
			fromColors = new float[] { 1.0f, 1.0f, 1.0f };
			toColors = StateManager.colorsOf(StateManager.getCurrent().next());
		}
		for (int i = 0; i < 3; i++) {
			hueColor[i] = fromColors[i] * (1.0f - blend) + toColors[i] * blend;
		}
	}

	@Override
	protected void onAfterDraw(String name) {
		setUniform1f("opacity", 0.4f);
		setUniform3f("hueColor", this.hueColor[0], this.hueColor[1],
				this.hueColor[2]);
	}

	/**
	 * Textures are set and bound in the constructor, so a setting change has nothing to reload.
	 */
	@Override
	public void applySetting(String name, boolean visible) {
	}

	@Override
	public TexturedSprite getQuad(String name) {
		return getCloudSprite(name);
	}

	public MultiTextureSprite getCloudSprite(String name) {
		return (MultiTextureSprite) super.getQuad(name);
	}

	@Override
	public void draw() {
		// The sequence item is this cloud's offset for the frame and is applied as the layer's
		// scroll offset.
		Vector2 translation = SceneSequence
				.getItem(this.cloudStyle, sceneRef.get(),
						getSequenceIndex());
		setScrollOffset(translation.x, translation.y);
		super.draw();
	}

	/**
	 * Cloud number n reads slot n-1; for example, cloud 1 reads slot 0.
	 */
	protected int getSequenceIndex() {
		return this.cloudIndex - 1;
	}

	@Override
	public void reset() {
		this.sceneRef.clear();
		super.reset();
	}

	@Override
	public String getLayerName() {
		return "SmallCloud" + this.cloudIndex;
	}
}
