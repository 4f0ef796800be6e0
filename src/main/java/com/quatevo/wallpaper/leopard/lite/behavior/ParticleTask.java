/*
 * Wraps one particle slot as a Callable so ParticleSystem.onTick can run each slot's update on its
 * executor. setTimes must come first to pass in the tick time and delta. When the particle reaches
 * its end time, update respawns the same slot index.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import java.util.concurrent.Callable;

class ParticleTask implements Callable<Integer>{

    private final Particle particle;
    private final int index;
    private long elapsed;
    private long delta;
    final ParticleSystem owner;

    public ParticleTask(ParticleSystem owner, Particle particle, int index)
    {
        this.owner = owner;
        this.particle = particle;
        this.index = index;
    }

    public Integer update() {
        boolean over = this.particle.update(this.elapsed, this.delta);
        if (over){
            this.owner.spawn(this.index);
        }
        return 0;
    }

    public void setTimes(long elapsed, long delta)
    {
        this.elapsed = elapsed;
        this.delta = delta;
    }

	@Override
	public Integer call() {
		return update();
	}
}
