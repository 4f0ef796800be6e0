/*
 * Phase with no duration, followed by FLASHING in the cycle.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class PausedState extends State{

	@Override
	public State next() {		
		return FLASHING;
	}

	@Override
    public boolean hasDuration()
    {
        return false;
    }
}
