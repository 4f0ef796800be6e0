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
    private float base;
    private float baseY;
    private float baseZ;

    private float weight;
    private float weightY;
    private float weightZ;
    private int flips = 0;
    private Vector2 velocity;

    public Oscillator(float base, float baseY,float baseZ)
    {
        this.base = base;
        this.baseY =baseY;
        this.baseZ = baseZ;
        // Weights are drawn at once so step works before any reversal.
        jitter();
    }

    /*
      picks each weight within a third of its base value
    */
    private void jitter() {
        // With base 3 the weight falls between 2 and 4; a negative base gives the same span
        // mirrored.
        this.weight = MathUtil.randomFloat(this.base - this.base / 3f, this.base + this.base / 3f);
        this.weightY = MathUtil.randomFloat(this.baseY - this.baseY/3f, this.baseY + this.baseY/3f);
        this.weightZ = MathUtil.randomFloat(this.baseZ - this.baseZ/3f, this.baseZ + this.baseZ/3f);
        
    }

    public float getValue()
    {
        return this.value;
    }

    public void step(long elapsed)
    {
        // weight scales the lower bound, weightY the upper bound and weightZ the rate per ms, all
        // times the pulse level.
        float adjusted = this.weight * PulseClock.level();
        float adjustedY = this.weightY * PulseClock.level();
        this.value += this.weightZ * PulseClock.level() * (float)elapsed * this.direction;

        // At each bound the value is clamped and its direction reversed, counting one flip.
        if (this.value <= adjusted) {
            this.value = adjusted;
            this.direction *= -1f;
            this.flips += 1;
        }
        if (this.value >= adjustedY) {
            this.value = adjustedY;
            this.direction *= -1f;
            this.flips += 1;
        }

        // After 40 reversals the bounds and rate are redrawn.
        if (this.flips >= 40) {
            jitter();
            this.flips = 0;
        }
    }

    public void setPivot(Vector2 velocity)
    {
        this.velocity = velocity;
    }

    public Vector2 getPivot() {
        return this.velocity;
    }
}
