/*
 * Phase that lasts a duration and is followed by SHOWN.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

public class StartingState extends State{

	@Override
	public State next() {		
		return SHOWN;
	}

	@Override
    public boolean hasDuration()
    {
        return true;
    }
}
