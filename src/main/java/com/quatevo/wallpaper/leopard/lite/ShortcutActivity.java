package com.quatevo.wallpaper.leopard.lite;

import android.content.ComponentName;

import com.quatevo.leengl.wallpaper.ShortcutActivityBase;

/**
 * Shortcut that launches this same activity.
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
		return new ComponentName(this, ShortcutActivity.class);
	}

	@Override
	protected String getShortcutName()
	{
		return getString(R.string.app_name);
	}
}
