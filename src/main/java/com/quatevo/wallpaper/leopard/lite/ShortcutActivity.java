/*
 * Gives the shortcut base the launcher icon, the app name as label, and MainActivity as the
 * explicit target component.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.content.ComponentName;

import com.quatevo.leengl.wallpaper.ShortcutActivityBase;

/**
 * Shortcut that launches the app's preview screen, MainActivity.
 */
public class ShortcutActivity extends ShortcutActivityBase
{
	@Override
	protected int getIconResId()
	{
		return R.drawable.ic_launcher;
	}

	@Override
	protected ComponentName getTargetComponent()
	{
		return new ComponentName(this, MainActivity.class);
	}

	@Override
	protected String getShortcutName()
	{
		return getString(R.string.app_name);
	}
}
