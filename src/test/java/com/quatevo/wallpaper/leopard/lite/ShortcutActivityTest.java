/*
 * Creates the shortcut activity and checks the result it sets for the launcher: OK, the app's name
 * and launcher icon, and an intent that resolves to the preview activity, after which the activity
 * must be finishing.
 */
package com.quatevo.wallpaper.leopard.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The shortcut activity hands the launcher a shortcut that opens the app, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest
{
	@Test
	public void returnsShortcutOpeningMainActivityAndFinishes()
	{
		ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(activity.getString(R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);

		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Resolving through the package manager checks the shortcut against the activities the
		// manifest declares, rather than comparing its component directly.
		ResolveInfo opened = activity.getPackageManager().resolveActivity(shortcut, 0);
		assertEquals(MainActivity.class.getName(), opened.activityInfo.name);
		assertTrue(activity.isFinishing());
	}
}
