/*
 * Draws a wide cloud from two textured quads and tints it according to the color state. onTick
 * computes an RGB tint each tick, onAfterDraw hands it to the shader as hueColor, and draw places
 * the layer at the scene sequence item for its order. The scene is held weakly and cleared on
 * reset.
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

public class CloudLayer extends QuadLayer {
  private WeakReference<SceneBase> sceneRef;
  private int index;
  /**
   * Tint written by onTick and read by onAfterDraw; white means no tint.
   */
  private float[] colors = new float[3];

  private String namePrefix;

  public CloudLayer(LeenSurfaceView parent, TropicalScene scene, int program, boolean isLandscape,
                    int order, String namePrefix) {
    super(program);

    sceneRef = new WeakReference<SceneBase>(scene);
    this.index = order;

    this.namePrefix = namePrefix;

    float w = isLandscape ? 63.0f : 38.0f;
    float h = w;

    // For example, order 2 yields "Sky/Clouds/large_cloud2_p1.pkm" and "large_cloud2_p1_alpha.pkm"
    // for quad "1".
    String texturePrefix = "Sky/Clouds/large_cloud" + order + "_p";

    for (int i = 0; i < 2; i++) {
      String name = Integer.toString(i + 1);

      addQuad(parent, name, w, h);

      // The first quad has no anchor, and quad "2" is anchored to the right of quad "1".
      setQuadAnchor(getName(), EdgeAlignment.RightOf,
              i == 0 ? null : Integer.toString(i));

      setQuadTextures(getName(), texturePrefix + name + ".pkm", texturePrefix + name + "_alpha" +
              ".pkm");

      getCloudSprite(getName()).bindTextureToUnit(0, 0);
      getCloudSprite(getName()).bindTextureToUnit(1, 1);
    }

    // The order separates clouds in depth; for example, order 3 gives a depth of -50.03.
    setDepth(-50.0f - ((float) order) / 100.0f);
  }

  @Override
  protected TexturedSprite createSprite(LeenSurfaceView parent, float width, float height) {
    return new MultiTextureSprite(parent, width, height);
  }

  @Override
  public void onTick(long elapsedMillis, boolean phaseChanged) {
    // Without a duration there is nothing to blend: SHOWN takes the current colors, and every
    // other such state is white.
    if (!StateManager.getCurrent().hasDuration()) {
      if (StateManager.getCurrent().equals(State.SHOWN)) {
        System.arraycopy(StateManager.currentColors(), 0, colors, 0, 3);
      } else {
        Arrays.fill(colors, 1.0f);
      }

      return;
    }

    // Among timed states, only STARTING and RISING tint the clouds.
    if (!StateManager.getCurrent().equals(State.STARTING) &&
            !StateManager.getCurrent().equals(State.RISING)) {
      Arrays.fill(colors, 1.0f);
      return;
    }

    // Linear blend: STARTING goes from white towards the next state's colors, and RISING goes from
    // the current colors back to white. At progress 0.25, a channel of 0.6 blending to white
    // becomes 0.75*0.6 + 0.25*1 = 0.7.
    float progress = StateManager.progress(0);

    float[] source = StateManager.currentColors();
    float[] target = new float[] { 1.0f, 1.0f, 1.0f };

    if (StateManager.getCurrent().equals(State.STARTING)) {
      source = new float[] { 1.0f, 1.0f, 1.0f };
      target = StateManager.colorsOf(StateManager.getCurrent().next());
    }

    for (int i = 0; i < 3; i++) {
      colors[i] = (1.0f - progress) * source[i] + progress * target[i];
    }
  }

  @Override
  protected void onAfterDraw(String quad) {
    setUniform3f("hueColor", colors[0], colors[1], colors[2]);
  }

  @Override
  public void applySetting(String quadId, boolean visible) {
    // no-op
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
    // The sequence slot is the order minus one.
    Vector2 position = SceneSequence.getItem(namePrefix, sceneRef.get(), index - 1);
    setScrollOffset(position.x, position.y);

    super.draw();
  }

  @Override
  public void reset() {
    sceneRef.clear();

    super.reset();
  }

  @Override
  public String getLayerName() {
    // Unlike the position lookup, the name uses only the order and not the prefix.
    return "LargeCloud" + index;
  }
}
