/*
 * Builds a layer of five leaf quads that sway and take a shared tint. The constructor adds and
 * places the quads, binds texture units 0 and 1 on each, and then builds one Oscillator per quad
 * from the quad's size. onTick blends the tint into hueRgb and steps every oscillator by the time
 * since the previous tick. While drawing, onBeforeDraw rotates each quad by its oscillator's value
 * and onAfterDraw passes hueRgb as the hueColor uniform. Both draw hooks only read what onTick
 * wrote, so before the first tick the tint is 0,0,0 and no oscillator has stepped.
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

public class ForegroundLowerLeaves extends QuadLayer {

    /**
     * Picks one of two sets of scales, positions and scroll offsets; it is set once in the
     * constructor.
     */
    private boolean wide;
    /**
     * onBeforeDraw looks these up by the name being drawn, so the keys must match the names given
     * to addQuad.
     */
    private Hashtable<String, Oscillator> oscillators;

    /**
     * Written by updateHueColor on each tick and read by onAfterDraw for every quad; Java starts
     * it at 0,0,0.
     */
    private float[] hueRgb = new float[3];

    public ForegroundLowerLeaves(LeenSurfaceView owner, int program, boolean wide) {
        super(program);
        this.wide = wide;

        // The same value goes to both size arguments of every addQuad, so all five quads get the
        // same size.
        float scale = wide ? 5.5f : 3.5f;
        addQuad(owner, "left", scale, scale);
        setQuadPosition(getName(), wide ? new Vector2(-8.5f, 0f) : new Vector2(-4.5f, 0f), null);
        // The quads sit at three depths 0.001 apart: -4.998 for left and right, -4.997 for lower1
        // and lower3, -4.996 for lower2.
        setQuadDepth(getName(), -4.998f);
        setQuadTextures(getName(), "Foreground/tropics_foreground_leaves_lower_p1.pkm",
                "Foreground/tropics_foreground_leaves_lower_p1_alpha.pkm");

        addQuad(owner, "right", scale, scale);
        setQuadPosition(getName(), wide ? new Vector2(8.5f, 0f) : new Vector2(4.5f, 0f), null);
        setQuadDepth(getName(), -4.998f);
        setQuadTextures(getName(), "Foreground/tropics_foreground_leaves_lower_p5.pkm",
                "Foreground/tropics_foreground_leaves_lower_p5_alpha.pkm");

        addQuad(owner, "lower1", scale, scale);
        setQuadPosition(getName(), wide ? new Vector2(2f, -1f) : new Vector2(1f, -1f), "left");
        setQuadDepth(getName(), -4.997f);
        setQuadTextures(getName(), "Foreground/tropics_foreground_leaves_lower_p2.pkm",
                "Foreground/tropics_foreground_leaves_lower_p2_alpha.pkm");

        addQuad(owner, "lower3", scale, scale);
        setQuadPosition(getName(), wide ? new Vector2(-1.5f, -0.8f) : new Vector2(-0.75f, -0.8f), "right");
        setQuadDepth(getName(), -4.997f);
        setQuadTextures(getName(), "Foreground/tropics_foreground_leaves_lower_p4.pkm",
                "Foreground/tropics_foreground_leaves_lower_p4_alpha.pkm");

        addQuad(owner, "lower2", scale, scale);
        // Both branches give the same offset, so lower2 does not move between the two modes.
        setQuadPosition(getName(), wide ? new Vector2(-0.5f, -2f) : new Vector2(-0.5f, -2f), null);
        setQuadDepth(getName(), -4.996f);
        setQuadTextures(getName(), "Foreground/tropics_foreground_leaves_lower_p3.pkm",
                "Foreground/tropics_foreground_leaves_lower_p3_alpha.pkm");

        // bind both textures of every sprite to texture units 0 and 1
        for (int i = 0; i < getQuadCount(); i++) {
            String name = getNameAt(i);
            getLeafSprite(name).bindTextureToUnit(0, 0);
            getLeafSprite(name).bindTextureToUnit(1, 1);
        }

        // Must run after the addQuad calls, because it reads each sprite's size by name.
        createOscillators();
    }

    /**
     * Time of the previous tick; 0 means there has been no tick yet.
     */
    private long mLastTime = 0;
    private void advanceOscillators(long absTime) {
        if (oscillators == null) return;
        // On the first tick diff comes out as 0, so the oscillators start without a jump; ticks at
        // 5000 and 5016 give diffs of 0 and 16.
        if (mLastTime == 0) mLastTime = absTime;
        long diff = absTime - mLastTime;
        for (Oscillator oscillator : oscillators.values()) {
            oscillator.step(diff);
        }
        mLastTime = absTime;
    }

    private void createOscillators() {
        oscillators = new Hashtable<String, Oscillator>();
        Oscillator oscillator = new Oscillator(-0.5f, 0.5f, 0.0012f);
        Size qsize = getLeafSprite("left").getSize();
        // The pivot is taken from the quad's size: for a 3.5 by 3.5 size, x = 3.5 / 3.631 ≈ 0.96
        // and y = 1.75.
        oscillator.setPivot(new Vector2(qsize.width / 3.631f, qsize.height / 2f));
        oscillators.put("left", oscillator);

        oscillator = new Oscillator(-0.8f, 0.8f, 0.0022f);
        qsize = getLeafSprite("lower1").getSize();
        oscillator.setPivot(new Vector2(0f, qsize.height / 2f));
        oscillators.put("lower1", oscillator);

        oscillator = new Oscillator(-0.8f, 0.8f, 0.0022f);
        qsize = getLeafSprite("lower2").getSize();
        oscillator.setPivot(new Vector2(-qsize.width / 4.49f, qsize.height / 2f));
        oscillators.put("lower2", oscillator);

        oscillator = new Oscillator(-0.8f, 0.8f, 0.0022f);
        qsize = getLeafSprite("lower3").getSize();
        oscillator.setPivot(new Vector2(-qsize.width / 2.89f, qsize.height / 2f));
        oscillators.put("lower3", oscillator);

        oscillator = new Oscillator(-0.5f, 0.5f, 0.0012f);
        qsize = getLeafSprite("right").getSize();
        oscillator.setPivot(new Vector2(-qsize.width / 6.36f, qsize.height / 2f));
        oscillators.put("right", oscillator);
    }

    private void updateHueColor() {
        if (!StateManager.getCurrent().hasDuration()) {
            // no transition: use the current colors as they are
            System.arraycopy(StateManager.currentColors(), 0, hueRgb, 0, 3);
            return;
        }
        // Linear blend by transition progress: with coeff 0.25, a current red of 1.0 and a next
        // red of 0.0, the result is 0.75.
        float coeff = StateManager.progress(0);
        float[] cols1 = StateManager.currentColors();
        float[] cols2 = StateManager.colorsOf(StateManager.getCurrent().next());
        for (int i = 0; i < 3; i++) {
            hueRgb[i] = (1 - coeff) * cols1[i] + coeff * cols2[i];
        }
    }

    @Override
    protected TexturedSprite createSprite(LeenSurfaceView owner, float width, float height) {
        // getLeafSprite's cast depends on the sprites being made here as OverlaySprite.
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
        // Rotates about the oscillator's pivot by its current value; the early returns leave a
        // quad with no oscillator unrotated.
        getLeafSprite(name).rotateZ(oscillator.getPivot().x, oscillator.getPivot().y, oscillator.getValue());
    }

    @Override
    public TexturedSprite getQuad(String name) {
        // Returns the same object as the base class, typed as OverlaySprite through getLeafSprite.
        return getLeafSprite(name);
    }

    public OverlaySprite getLeafSprite(String name) {
        return (OverlaySprite)super.getQuad(name);
    }

    @Override
    public void draw() {
        // Set before every super.draw, so the offset applies to this layer on each frame.
        setScrollOffset(-0.2f, wide ? -2.4f : -2.6f);
        super.draw();
    }

    @Override
    public String getLayerName() {
        return "ForegroundLeaves2";
    }
}
