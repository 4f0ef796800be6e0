/*
 * A MultiTextureSprite of the given size whose only change is that usesColor reports false.
 */
package com.quatevo.wallpaper.sprite;

import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.MultiTextureSprite;

public class OverlaySprite extends MultiTextureSprite
{
	public OverlaySprite(LeenSurfaceView view, float width, float height)
	{
		super(view, width, height);
	}
	
	@Override
	protected boolean usesColor() { return false; }
}
