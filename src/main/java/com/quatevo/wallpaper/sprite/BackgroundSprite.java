package com.quatevo.wallpaper.sprite;

import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.TexturedSprite;

/**
 * Single-texture sprite drawn without per-vertex colour.
 */
public class BackgroundSprite extends TexturedSprite
{
	public BackgroundSprite(LeenSurfaceView renderer, float width, float height)
	{
		super(renderer, width, height);
	}
	
	@Override
	protected boolean usesColor() { return false; }
}
