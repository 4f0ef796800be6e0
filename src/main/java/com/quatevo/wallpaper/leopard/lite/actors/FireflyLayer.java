/*
 * Draws one firefly quad, shown only in the STARTING, SHOWN and RISING states, the ones in which
 * ButterflyLayer hides itself. Position, color and alpha all come from the particle system, keyed
 * by the prefix, the weakly held scene and the order, and draw skips the frame when there is no
 * point. The layer is also an alpha listener, and reset removes it from the particle system before
 * clearing the scene reference.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.SceneBase;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;
import com.quatevo.wallpaper.leopard.lite.behavior.AlphaListener;
import com.quatevo.wallpaper.leopard.lite.behavior.ParticleSystem;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.BackgroundSprite;

import java.lang.ref.WeakReference;

public class FireflyLayer extends QuadLayer implements AlphaListener {
  private WeakReference<SceneBase> sceneRef;

  private int index;

  private String namePrefix;

  public FireflyLayer(LeenSurfaceView parent, TropicalScene scene, int program,
                      boolean isLandscape, int order, String namePrefix) {
    super(program);

    sceneRef = new WeakReference<SceneBase>(scene);
    this.index = order;
    this.namePrefix = namePrefix;

    float h = isLandscape ? 0.35f : 0.25f;
    float w = h;

    addQuad(parent, "firefly", w, h);
    // The single quad sits at the origin; the layer moves by its scroll offset.
    setQuadPosition(getName(), Vector2.zero(), null);
    setQuadTextures(getName(), "Fireflies/firefly_mask.pkm");
  }

  @Override
  protected TexturedSprite createSprite(LeenSurfaceView parent, float width, float height) {
    return new BackgroundSprite(parent, width, height);
  }

  @Override
  public void onTick(long elapsedMillis, boolean phaseChanged) {
    visible = StateManager.getCurrent().equals(State.STARTING) ||
            StateManager.getCurrent().equals(State.SHOWN) ||
            StateManager.getCurrent().equals(State.RISING);
  }

  @Override
  protected void onAfterDraw(String quad) {
    float[] colors = ParticleSystem.getColor(namePrefix, sceneRef.get(), index);
    float alpha = ParticleSystem.getAlpha(namePrefix, sceneRef.get(), index);
    // The color is premultiplied by alpha; for example, alpha 0.5 with color (1, 0.8, 0.2) sends
    // (0.5, 0.4, 0.1, 0.5).
    setUniform4f("u_Color", alpha * colors[0], alpha * colors[1], alpha * colors[2], alpha);
  }

  @Override
  public void applySetting(String quadId, boolean visible) {
    // no-op
  }

  @Override
  public void setAlpha(float alpha) {
    // The received value is stored as the layer depth, and then the scene refreshes its drawables.
    setDepth(alpha);
    ((TropicalScene)sceneRef.get()).refreshDrawables();
  }

  @Override
  public void draw() {
    if (!visible) return;

    Vector2 position = ParticleSystem.getPoint(namePrefix, sceneRef.get(), index);
    if (position == null) return;

    setScrollOffset(position.x, position.y);

    super.draw();
  }

  @Override
  public void reset() {
    // Removes the listener while the scene is still reachable, then drops the reference.
    if (sceneRef != null) {
      ParticleSystem.removeListener(namePrefix, sceneRef.get(), index);
      sceneRef.clear();
    }

    super.reset();
  }

  @Override
  public String getLayerName() {
    // The particle lookups use the index as is, while the name counts from one; for example, order
    // 0 gives "Firefly1" after the prefix.
    return namePrefix + "Firefly" + (index + 1);
  }
}
