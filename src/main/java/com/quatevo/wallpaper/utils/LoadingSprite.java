package com.quatevo.wallpaper.utils;

import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.wallpaper.sprite.BackgroundSprite;

public class LoadingSprite extends BackgroundSprite {

	public LoadingSprite(LeenSurfaceView sv, int programId){
		super(sv,10f,10f);
		createBuffers();
		loadTextures(new String[]{"Loading.pkm"});
		setProgram(programId);
	}
	
	public static void render(LoadingSprite ls){
		// A null sprite is skipped, so nothing draws.
		if(ls!=null) ls.placeAndDraw();
	}
	
	public void placeAndDraw(){
		resetModelMatrix();
		// Reset first so each call places the sprite at the same fixed depth instead of stacking
		// translations.
		translate(0f, 0f, -16f);
		draw();
	}
}
