/*
 * Phase that lasts a duration and is followed by FADING.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class DimmingState extends State{

	@Override
	public State next() {
		return FADING;
	}

	@Override
    public boolean hasDuration()
    {
        return true;
    }
}
