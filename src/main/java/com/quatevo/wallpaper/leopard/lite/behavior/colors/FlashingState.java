/*
 * Phase that lasts a duration and is followed by HIDDEN.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class FlashingState extends State{

	@Override
	public State next() {		
		return HIDDEN;
	}

	@Override
    public boolean hasDuration()
    {
        return true;
    }
}
