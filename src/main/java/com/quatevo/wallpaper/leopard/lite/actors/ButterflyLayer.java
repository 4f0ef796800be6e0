/*
 * Draws a two-quad butterfly that follows a tweened path and flaps its wings while the color state
 * is anything other than STARTING, SHOWN or RISING. onTick works out visibility, advances the flap
 * offset and derives a heading angle from the previous and new tween positions. onBeforeDraw turns
 * those two values into per-wing rotations, and draw moves the layer to the tween position. The
 * scene is held only weakly, and draw does nothing until a tween position has been received.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.EdgeAlignment;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.SceneBase;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;
import com.quatevo.wallpaper.leopard.lite.behavior.AnimationCache;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

import java.lang.ref.WeakReference;

public class ButterflyLayer extends QuadLayer {
  /**
   * Held weakly so the layer does not keep the scene alive; the tween lookup receives whatever
   * get() returns.
   */
  private WeakReference<SceneBase> sceneRef;

  private int index;
  private long lastTime = 0;
  private float offset = 0.0f;
  private float range = 80.0f;
  private int direction = 1;

  private String namePrefix;

  private Vector2 target;
  private Vector2 anchor = new Vector2();
  private float angle = 0.0f;

  public ButterflyLayer(LeenSurfaceView parent, TropicalScene scene, int program, boolean isLandscape,
                        int order, float depth, String namePrefix) {
    // The base class gets the program; the order value is kept and used for the tween lookup and
    // the layer name.
    super(program);

    sceneRef = new WeakReference<SceneBase>(scene);
    this.index = order;
    this.namePrefix = namePrefix;

    float h = isLandscape ? 0.4f : 0.3f;
    float w = h;

    for (int i = 0; i < 2; i++) {
      String quadId = Integer.toString(i + 1);

      addQuad(parent, quadId, w, h);
      // Quads "1" and "2" sit side by side, each anchored to the right edge of the quad added
      // before it.
      setQuadAnchor(getName(), EdgeAlignment.RightOf, getPreviousName());
    }

    setDepth(depth);
  }

  @Override
  protected TexturedSprite createSprite(LeenSurfaceView parent, float width, float height) {
    return new OverlaySprite(parent, width, height);
  }

  @Override
  public void onTick(long elapsedMillis, boolean phaseChanged) {
    visible = !StateManager.getCurrent().equals(State.STARTING) &&
            !StateManager.getCurrent().equals(State.SHOWN) &&
            !StateManager.getCurrent().equals(State.RISING);
    if (!visible) return;

    // wing flap swings back and forth between -range and range
    offset += ((elapsedMillis - lastTime) * direction);
    if (offset >= range) {
      offset = range;
      direction *= -1;
    }
    if (offset <= -range) {
      offset = -range;
      direction *= -1;
    }

    lastTime = elapsedMillis;

    // The order value minus one selects the tween slot; a null result leaves the anchor and the
    // angle unchanged.
    target = AnimationCache.getTweenPosition(namePrefix, sceneRef.get(), index - 1);

    // heading from the previous position towards the new one; unmoved, it keeps the last one
    if (target != null && anchor != null && !target.equals(anchor)) {
      float angleDeg = 0.0f;
      if (target.x >= anchor.x) {
        angleDeg = 270.0f;
      } else {
        angleDeg = 90.0f;
      }

      // atan yields -90..90 degrees, and adding 270 for a rightward move or 90 for a leftward one
      // sets the heading. Example: anchor (0,0) to target (1,1) gives atan(1) = 45, plus 270 is
      // 315; a move to (-1,1) gives -45, plus 90 is 45.
      angle = (float) ((Math.atan(
              (anchor.y - target.y) / (anchor.x - target.x)
      ) * 180) / Math.PI);

      angle += angleDeg;
      if (angle >= 360.0f) angle = 0;
    }

    // Stores the new position so the next tick measures its heading from here.
    if (target != null) anchor.set(target);
  }

  @Override
  protected void onAfterDraw(String quad) {
    // A white hue leaves the butterfly textures untinted.
    setUniform3f("hueColor", 1.0f, 1.0f, 1.0f);
  }

  @Override
  public void applySetting(String quadId, boolean visible) {
    // The quadId picks the butterfly texture set. For example, "2" loads butterfly2_left into quad
    // "1" and butterfly2_right into quad "2", each with its alpha texture.
    String texturePrefix = "Butterflies/butterfly" + quadId;

    setQuadTextures("1", texturePrefix + "_left.pkm", texturePrefix + "_left_alpha.pkm");
    setQuadTextures("2", texturePrefix + "_right.pkm", texturePrefix + "_right_alpha.pkm");

    for (int i = 0; i < 2; i++) {
      String name = getNameAt(i);

      getButterflySprite(name).bindTextureToUnit(0, 0);
      getButterflySprite(name).bindTextureToUnit(1, 1);
    }
  }

  @Override
  protected void onBeforeDraw(String quadId) {
    OverlaySprite sprite = getButterflySprite(quadId);

    // Quad "1" is the left wing. The sign mirrors both the rotation pivot, which is offset by half
    // the sprite width, and the flap angle, so the wings swing opposite ways.
    int direction = quadId.equals("1") ? -1 : 1;

    // Rotations go in a fixed order: a tilt about X, then the heading angle about Z, then the wing
    // flap about Y.
    sprite.rotateX(0, -1, -90);
    sprite.rotateZ(0.5f * direction * sprite.getSize().width, 0, angle);
    sprite.rotateY(0.5f * direction * sprite.getSize().width, -1, direction * offset);
  }

  @Override
  public TexturedSprite getQuad(String name) {
    return getButterflySprite(name);
  }

  public OverlaySprite getButterflySprite(String name) {
    return (OverlaySprite) super.getQuad(name);
  }

  @Override
  public void draw() {
    if (!visible || target == null) return;

    setScrollOffset(target.x, target.y);

    super.draw();
  }

  @Override
  public String getLayerName() {
    // Names include the prefix and the order as given; for example, prefix "A" and order 2 give
    // "AButterfly2".
    return namePrefix + "Butterfly" + index;
  }
}
