/*
 * Phase with no duration, followed by RISING in the cycle.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class ShownState extends State{
	@Override
	public State next() {
		return RISING;
	}

	@Override
    public boolean hasDuration()
    {
        return false;
    }
}
