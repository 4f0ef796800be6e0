/*
 * Holds one particle's position, timing, depth and colour, filled in by ParticleSystem.spawn and
 * advanced once per tick by ParticleTask through update.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.math.Velocity2;
import com.quatevo.leengl.math.VectorMath;

class Particle{

	public Vector2 startPoint;
    public Vector2 endPoint;
    public Vector2 point;
    public Velocity2 interpolator;
    public float alpha;
    public long startTime;
    public long endTime;
    public long lifetime;
    public float depth;
    public float[] color;
    final ParticleSystem owner;

    Particle(ParticleSystem owner)
    {
        this.owner = owner;
        this.alpha = 1.0f;
    }

    // Fades in after the start and out before the end; returns true once the end time is reached.
    public boolean update(final long elapsed, long delta) {
        boolean over = false;
        // Fade-out: within lifetime ms of the end, alpha is the share of that window still left,
        // e.g. 150 ms before the end with lifetime 300 gives 0.5.
        if (endTime - elapsed <= lifetime) {
            this.alpha = (float)(endTime - elapsed) / (float)lifetime;
        }
        // Checked second, so during the first lifetime ms the fade-in value overrides the
        // fade-out, e.g. 75 ms after start gives 0.25.
        if (elapsed - startTime <= lifetime) {
            this.alpha = Math.min((float)(elapsed - startTime) / (float)lifetime, 1f);
        }

        if (elapsed >= endTime) {
            over = true;
        }else{
            // Moves along the unit direction by the owner's speed times the tick delta; an expired
            // particle is not moved.
            this.point = VectorMath.translate(this.point, this.interpolator, this.owner.speed * delta);    
        }
        
        return over;
    }
}
