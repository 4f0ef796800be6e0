package com.quatevo.wallpaper.utils;

import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.wallpaper.sprite.BackgroundSprite;

/**
 * The sprite drawn while the scene's textures load.
 */
public class LoadingSprite extends BackgroundSprite {

	public LoadingSprite(LeenSurfaceView view, int programId){
		super(view,10f,10f);
		createBuffers();
		loadTextures("Loading.pkm");
		setProgram(programId);
	}
	
	/**
	 * Does nothing when the sprite is null, so callers can invoke it before the loading sprite
	 * exists.
	 */
	public static void render(LoadingSprite sprite){
		if(sprite!=null) sprite.placeAndDraw();
	}
	
	public void placeAndDraw(){
		// Rebuilds placement on every call: reset, then move 16 units along negative z, then draw.
		resetModelMatrix();
		translate(0f, 0f, -16f);
		draw();
	}
}
