/*
 * Phase that lasts a duration and is followed by PAUSED.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class RisingState extends State{

	@Override
	public State next() {		
		return PAUSED;
	}

	@Override
    public boolean hasDuration()
    {
        return true;
    }
}
