package com.quatevo.wallpaper.leopard.lite.behavior;

import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.schedule.PulseClock;

/**
 * Moves a value back and forth between two bounds that scale with the pulse level.
 * Bounds and speed are re-randomized every 40 reversals.
 */
public class Oscillator{
	
	
	private float value = 0;
    private float direction = 1;
    private float lowBase;
    private float highBase;
    private float rateBase;

    private float low;
    private float high;
    private float rate;
    private int flips = 0;
    private Vector2 pivot;

    public Oscillator(float lowBase, float highBase, float rateBase)
    {
        this.lowBase = lowBase;
        this.highBase = highBase;
        this.rateBase = rateBase;
        // Weights are drawn at once so step works before any reversal.
        jitter();
    }

    /*
      picks each weight within a third of its base value
    */
    private void jitter() {
        // With base 3 the weight falls between 2 and 4; a negative base gives the same span
        // mirrored.
        this.low = MathUtil.randomFloat(this.lowBase - this.lowBase / 3f, this.lowBase + this.lowBase / 3f);
        this.high = MathUtil.randomFloat(this.highBase - this.highBase/3f, this.highBase + this.highBase/3f);
        this.rate = MathUtil.randomFloat(this.rateBase - this.rateBase/3f, this.rateBase + this.rateBase/3f);
        
    }

    public float getValue()
    {
        return this.value;
    }

    public void step(long elapsed)
    {
        // The bounds and the rate per ms are all scaled by the pulse level.
        float adjustedLow = this.low * PulseClock.level();
        float adjustedHigh = this.high * PulseClock.level();
        this.value += this.rate * PulseClock.level() * (float)elapsed * this.direction;

        // At each bound the value is clamped and its direction reversed, counting one flip.
        if (this.value <= adjustedLow) {
            this.value = adjustedLow;
            this.direction *= -1f;
            this.flips += 1;
        }
        if (this.value >= adjustedHigh) {
            this.value = adjustedHigh;
            this.direction *= -1f;
            this.flips += 1;
        }

        // After 40 reversals the bounds and rate are redrawn.
        if (this.flips >= 40) {
            jitter();
            this.flips = 0;
        }
    }

    public void setPivot(Vector2 pivot)
    {
        this.pivot = pivot;
    }

    public Vector2 getPivot() {
        return this.pivot;
    }
}
