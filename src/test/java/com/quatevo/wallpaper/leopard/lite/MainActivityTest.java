/*
 * Checks the preview activity through its views and the intents it starts, with Robolectric
 * recording started activities instead of launching them. Each test gets a fresh controller from
 * setUp. The controller field lets a test drive the activity's pause, resume, stop and destroy
 * steps. The set-wallpaper tests use install to decide which intents can be answered, which
 * reaches each fallback in turn: the wallpaper setter, then the chooser with a toast, then a
 * not-found dialog.
 */
package com.quatevo.wallpaper.leopard.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.ads.AdView;

/**
 * The preview screen: what it shows, its banner, the set button with its fallbacks, and its links.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp()
	{
		// setup brings the activity to resumed, so the banner is loaded and running before any
		// test acts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void click(int labelResId)
	{
		ArrayList<View> found = new ArrayList<View>();
		// Matches by the label's text, so a label shown on two views fails the size check rather
		// than clicking the wrong one.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(labelResId),
				View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		// performClick returns true only when a click listener is set, so a label without one
		// fails here.
		assertTrue(found.get(0).performClick());
	}

	/** Makes startActivity fail for intents no installed activity answers, then installs the given ones. */
	private static void install(String... actionsAndSchemes)
	{
		// With checking on, startActivity throws ActivityNotFoundException for an intent that
		// nothing resolves, which is what drives the activity's fallbacks; called with no
		// arguments, nothing resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Arguments must come in pairs of an action followed by a scheme or null.
		for (int i = 0; i < actionsAndSchemes.length; i += 2)
		{
			// The index makes each handler a distinct component, for example Handler0 and Handler2
			// for two pairs.
			ComponentName handler = new ComponentName("org.example.handler", "Handler" + i);
			IntentFilter filter = new IntentFilter(actionsAndSchemes[i]);
			// The default category is needed because implicit intents passed to startActivity only
			// match filters that carry it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// A null scheme leaves the filter without data, so it matches intents that carry none.
			if (actionsAndSchemes[i + 1] != null)
				filter.addDataScheme(actionsAndSchemes[i + 1]);
			pm.addActivityIfNotPresent(handler);
			pm.addIntentFilterForActivity(handler, filter);
		}
	}

	private Intent nextStarted()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsNameThumbnailInstructionsAndBannerFollowingTheScreen()
	{
		// The header shows the app name wrapped in double quotes.
		assertEquals("\"" + activity.getString(R.string.app_name) + "\"",
				((TextView)activity.findViewById(R.id.tvHeader2)).getText().toString());
		ImageView thumb = (ImageView)activity.findViewById(R.id.ivThumb);
		assertEquals(R.drawable.leopard_thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.message_part3_16),
				((TextView)activity.findViewById(R.id.tvInfo)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmail).getVisibility());

		AdView ad = (AdView)activity.findViewById(R.id.adView);
		assertTrue(ad.isLoaded());
		assertFalse(ad.isPaused());
		// The banner must pause and resume with the activity, and be destroyed with it.
		controller.pause();
		assertTrue(ad.isPaused());
		controller.resume();
		assertFalse(ad.isPaused());
		controller.pause().stop().destroy();
		assertTrue(ad.isDestroyed());
	}

	@Test
	public void setButtonStartsSetterForLeopardServiceAndCloses()
	{
		// Both intents resolve, so the test shows that the setter is tried first and that the
		// chooser is not started after it.
		install(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, null,
				WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, null);
		click(R.string.button_set_wallpaper);
		Intent started = nextStarted();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
		// The setter is given this app's wallpaper service as the component to set.
		assertEquals(new ComponentName(activity, LeopardService.class),
				started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertNull(nextStarted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutSetterOpensChooserWithToastNamingTheApp()
	{
		// Only the chooser resolves, so starting the setter fails and the fallback runs.
		install(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, null);
		click(R.string.button_set_wallpaper);
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, nextStarted().getAction());
		assertEquals("Pick Leopard Lite from the list.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNeitherShowsNotFoundDialogWhoseOkCloses()
	{
		// Nothing resolves, so no activity starts and the activity stays open until the dialog's
		// OK is pressed.
		install();
		click(R.string.button_set_wallpaper);
		assertNull(nextStarted());
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.not_found_message), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click handling posted to the main looper before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailFacebookAndTwitterOpenTheirPages()
	{
		// No install call here, so activity checking stays off and every intent counts as started.
		activity.findViewById(R.id.tvEmail).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent is wrapped in a chooser and carried as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { activity.getString(R.string.message_email) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(R.string.button_facebook);
		assertEquals("fb://profile/exampledeveloper", nextStarted().getDataString());
		click(R.string.button_twitter);
		assertEquals("http://twitter.com/ExampleDeveloper", nextStarted().getDataString());
	}

	@Test
	public void facebookWithoutItsAppOpensWebPage()
	{
		// Only http viewers resolve, so the app-scheme link fails and the web address is started
		// instead; exactly one activity starts.
		install(Intent.ACTION_VIEW, "http");
		click(R.string.button_facebook);
		assertEquals("http://www.facebook.com/exampledeveloper", nextStarted().getDataString());
		assertNull(nextStarted());
	}
}
