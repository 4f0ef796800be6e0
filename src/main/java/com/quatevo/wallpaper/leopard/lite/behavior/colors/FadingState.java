/*
 * Phase with no duration, followed by STARTING in the cycle.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class FadingState extends State{

	@Override
	public State next() {		
		return STARTING;
	}

	@Override
    public boolean hasDuration()
    {
        return false;
    }
}
