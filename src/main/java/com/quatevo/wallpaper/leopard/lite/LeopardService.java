/*
 * Live wallpaper service that returns a new LeopardRenderer on each getRenderer call, maps the
 * scrolling_mode preference to a ScrollMode, and ties SunTimeLocator to the service lifetime.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.preference.PreferenceManager;

import com.quatevo.leengl.schedule.SunTimeLocator;
import com.quatevo.leengl.wallpaper.LeenRenderer;
import com.quatevo.leengl.wallpaper.LeenWallpaperService;
import com.quatevo.leengl.wallpaper.ScrollMode;

public class LeopardService extends LeenWallpaperService
{
	@Override
	public LeenRenderer getRenderer()
	{ 
		return new LeopardRenderer(this);
	}
	
	@Override
	public ScrollMode getScrollMode()
	{
		// "builtin" maps to Launcher and "custom" to Custom; "auto", the default, and any other
		// value map to Auto.
		String scrollModeString = PreferenceManager.getDefaultSharedPreferences(this).getString("scrolling_mode", "auto");
		
		if (scrollModeString.equals("builtin"))
			return ScrollMode.Launcher;
		else if (scrollModeString.equals("custom"))
			return ScrollMode.Custom;
		else
			return ScrollMode.Auto;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		SunTimeLocator.setContext(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Halted before super.onDestroy, the reverse of the order used in onCreate.
		SunTimeLocator.halt();
		super.onDestroy();
	}
}
