/*
 * Phase with no duration, followed by DIMMING in the cycle.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class HiddenState extends State{

	@Override
	public State next() {
		return DIMMING;
	}

	@Override
    public boolean hasDuration()
    {
        return false;
    }
}
