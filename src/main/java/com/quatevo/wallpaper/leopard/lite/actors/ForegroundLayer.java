/*
 * Draws the foreground strip as four quads side by side at a fixed vertical scroll, tinted by the
 * color state. onTick recomputes the tint, onAfterDraw passes it as hueColor, and applySetting
 * swaps in a whole texture set chosen by its quadId. Sprite creation goes through the overridable
 * newSprite.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.wallpaper.EdgeAlignment;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

public class ForegroundLayer extends QuadLayer {
  /**
   * Set from the landscape flag, and it picks the vertical scroll in draw.
   */
  private boolean large;

  private float[] colors = new float[3];

  public ForegroundLayer(LeenSurfaceView parent, int program, boolean isLandscape) {
    super(program);

    large = isLandscape;

    float w = isLandscape ? 4.8f: 2.4f;
    float h = w;

    for (int i = 0; i < 4; i++) {
      String quadId = Integer.toString(i + 1);

      addQuad(parent, quadId, w, h);
      setQuadAnchor(getName(), EdgeAlignment.RightOf, getPreviousName());
      // All four quads share depth -5.
      setQuadDepth(getName(), -5.0f);
    }
  }

  // blends the tint from the current state's colors towards the next state's
  private void updateColors() {
    // Without a duration, the tint holds the current colors. Otherwise it blends linearly by
    // progress, so 0.5 gives the midpoint of the two colors.
    if (!StateManager.getCurrent().hasDuration()) {
      System.arraycopy(StateManager.currentColors(), 0, colors, 0, 3);
      return;
    }

    float progress = StateManager.progress(0);

    float[] source = StateManager.currentColors();
    float[] target = StateManager.colorsOf(StateManager.getCurrent().next());

    for (int i = 0; i < 3; i++) {
      colors[i] = (1.0f - progress) * source[i] + progress * target[i];
    }
  }

  @Override
  protected TexturedSprite createSprite(LeenSurfaceView parent, float width, float height) {
    return newSprite(parent, width, height);
  }

  @Override
  public void onTick(long t, boolean phaseChanged) {
    updateColors();
  }

  @Override
  protected void onAfterDraw(String quad) {
    setUniform3f("hueColor", colors[0], colors[1], colors[2]);
  }

  @Override
  public void applySetting(String quadId, boolean visible) {
    // Earlier textures are released before the new set is loaded.
    unloadTextures();

    String texturePrefix = "Foreground/" + quadId + "_p";

    for (int i = 0; i < 4; i++) {
      String name = Integer.toString(i + 1);

      // For example, quadId "2" loads "Foreground/2_p3.pkm" and "Foreground/2_p3_alpha.pkm" for
      // quad "3".
      setQuadTextures(name, texturePrefix + name + ".pkm", texturePrefix + name + "_alpha.pkm");

      getForegroundSprite(name).bindTextureToUnit(0, 0);
      getForegroundSprite(name).bindTextureToUnit(1, 1);
    }
  }

  /**
   * Subclasses can override this to supply a different OverlaySprite for each quad.
   */
  protected OverlaySprite newSprite(LeenSurfaceView parent, float width, float height) {
    return new OverlaySprite(parent, width, height);
  }

  @Override
  public TexturedSprite getQuad(String name) {
    return getForegroundSprite(name);
  }

  public OverlaySprite getForegroundSprite(String name) {
    return (OverlaySprite) super.getQuad(name);
  }

  @Override
  public void draw() {
    // The offset is fixed: -3.2 in landscape and -2.9 otherwise, with no horizontal shift.
    setScrollOffset(0.0f, large ? -3.2f : -2.9f);

    super.draw();
  }

  @Override
  public String getLayerName() {
    return "Foreground";
  }
}
