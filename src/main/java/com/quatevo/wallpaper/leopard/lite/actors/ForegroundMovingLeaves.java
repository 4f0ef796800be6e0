/*
 * Draws two large leaf quads, one on each side, that sway about their own pivots and are tinted
 * with the blended state color. The constructor places both quads, binds texture units 0 and 1,
 * and then creates the two oscillators from the sprite sizes. onTick refreshes hueRgb and steps
 * the oscillators by the elapsed time. The draw hooks then rotate each quad and upload hueColor
 * from that state.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.util.Size;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.behavior.Oscillator;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

import java.util.Hashtable;

public class ForegroundMovingLeaves extends QuadLayer {

    /**
     * Fixed at construction; it selects the scale, the positions and the vertical scroll offset.
     */
    private boolean wide;
    private Hashtable<String, Oscillator> oscillators;

    private float[] hueRgb = new float[3];

    public ForegroundMovingLeaves(LeenSurfaceView owner, int program, boolean wide) {
        super(program);

        this.wide = wide;

        // Both size arguments get the same value: 17 when wide, 14 otherwise.
        float scale = wide ? 17f : 14f;
        addQuad(owner, "left", scale, scale);
        setQuadPosition(getName(), wide ? new Vector2(-10.5f, 0f) : new Vector2(-5f, 0f), null);
        // The two quads get distinct depths, -9.999 for left and -9.998 for right, so they never
        // share one.
        setQuadDepth(getName(), -9.999f);
        setQuadTextures(getName(), "Foreground/tropics_leaves_moving_left.pkm",
                "Foreground/tropics_leaves_moving_left_alpha.pkm");

        addQuad(owner, "right", scale, scale);
        setQuadPosition(getName(), wide ? new Vector2(10.5f, 0f) : new Vector2(5f, 0f), null);
        setQuadDepth(getName(), -9.998f);
        setQuadTextures(getName(), "Foreground/tropics_leaves_moving_right.pkm",
                "Foreground/tropics_leaves_moving_right_alpha.pkm");

        // bind both textures of every sprite to texture units 0 and 1
        for (int i = 0; i < getQuadCount(); i++) {
            String name = getNameAt(i);
            getLeafSprite(name).bindTextureToUnit(0, 0);
            getLeafSprite(name).bindTextureToUnit(1, 1);
        }

        // Runs last because it reads the sizes of the quads added above.
        createOscillators();
    }

    /**
     * 0 marks that no tick has run yet.
     */
    private long mLastTime = 0;
    private void advanceOscillators(long absTime) {
        if (oscillators == null) return;
        // Makes the first diff 0; later diffs are the time between consecutive ticks, e.g. 16 for
        // ticks at 1000 and 1016.
        if (mLastTime == 0) mLastTime = absTime;
        long diff = absTime - mLastTime;
        for (Oscillator oscillator : oscillators.values()) {
            oscillator.step(diff);
        }
        mLastTime = absTime;
    }

    private void createOscillators() {
        oscillators = new Hashtable<String, Oscillator>();
        Oscillator oscillator = new Oscillator(-0.75f, 0.75f, 0.0015f);
        Size qsize = getLeafSprite("left").getSize();
        // The pivots are mirrored: for a 14 by 14 size, left uses (7, -7) and right uses (-7, -7).
        oscillator.setPivot(new Vector2(qsize.width / 2f, -qsize.height / 2f));
        oscillators.put("left", oscillator);

        // The right quad's oscillator uses larger arguments than the left's (0.8 and 0.0020
        // against 0.75 and 0.0015), so the two sides do not move in step.
        oscillator = new Oscillator(-0.8f, 0.8f, 0.0020f);
        qsize = getLeafSprite("right").getSize();
        oscillator.setPivot(new Vector2(-qsize.width / 2f, -qsize.height / 2f));
        oscillators.put("right", oscillator);
    }

    private void updateHueColor() {
        if (!StateManager.getCurrent().hasDuration()) {
            // no transition: use the current colors as they are
            System.arraycopy(StateManager.currentColors(), 0, hueRgb, 0, 3);
            return;
        }
        // With coeff 0.5, a current channel of 0.2 and a next channel of 0.6 blend to 0.4.
        float coeff = StateManager.progress(0);
        float[] cols1 = StateManager.currentColors();
        float[] cols2 = StateManager.colorsOf(StateManager.getCurrent().next());
        for (int i = 0; i < 3; i++) {
            hueRgb[i] = (1 - coeff) * cols1[i] + coeff * cols2[i];
        }
    }

    @Override
    protected TexturedSprite createSprite(LeenSurfaceView owner, float width, float height) {
        return new OverlaySprite(owner, width, height);
    }

    @Override
    public void onTick(long absTime, boolean phaseChanged) {
        updateHueColor();
        advanceOscillators(absTime);
    }

    @Override
    protected void onAfterDraw(String name) {
        // blend between current and next colors, computed in updateHueColor
        setUniform3f("hueColor", hueRgb[0], hueRgb[1], hueRgb[2]);
    }

    @Override
    public void applySetting(String name, boolean visible) {
        /* nop */
    }

    @Override
    protected void onBeforeDraw(String name) {
        if (oscillators == null) return;
        Oscillator oscillator = oscillators.get(name);
        if (oscillator == null) return;
        // A name with no entry in oscillators is drawn without rotation.
        getLeafSprite(name).rotateZ(oscillator.getPivot().x, oscillator.getPivot().y, oscillator.getValue());
    }

    @Override
    public TexturedSprite getQuad(String name) {
        return getLeafSprite(name);
    }

    public OverlaySprite getLeafSprite(String name) {
        return (OverlaySprite)super.getQuad(name);
    }

    @Override
    public void draw() {
        // Only the second argument depends on wide: 3.0 when wide, 2.5 otherwise.
        setScrollOffset(0f, wide ? 3.0f : 2.5f);
        super.draw();
    }

    @Override
    public String getLayerName() {
        return "ForegroundLeaves1";
    }
}
