/*
 * Subclasses supply the label, the icon resource and the target component. onCreate wraps the
 * target in an explicit launch intent, packs the three values into the shortcut extras, and never
 * sets a content view.
 */
package com.quatevo.leengl.wallpaper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Returns a shortcut description to the caller via setResult and finishes, handing the caller its
 * result.
 */
public abstract class ShortcutActivityBase extends Activity
{
	protected abstract String getShortcutName();
	protected abstract int getIconResId();
	protected abstract ComponentName getTargetComponent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Passed as a resource reference rather than a bitmap, so the launcher loads the icon
		// itself.
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, getIconResId());
		
		Intent launchIntent = new Intent();
		launchIntent.setComponent(getTargetComponent());
		
		Intent result = new Intent();
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getShortcutName());
		result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		setResult(RESULT_OK, result);
		finish();
	}
}
