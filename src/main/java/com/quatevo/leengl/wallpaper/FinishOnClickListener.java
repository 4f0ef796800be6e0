/*
 * Dialog click listener that finishes the preview activity given to it, whichever dialog or button
 * fired it.
 */
package com.quatevo.leengl.wallpaper;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
	final WallpaperPreviewActivity activity;
	
	FinishOnClickListener(WallpaperPreviewActivity parentActivity)
	{
		activity = parentActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
};
