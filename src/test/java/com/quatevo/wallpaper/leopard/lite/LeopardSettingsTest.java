/*
 * Drives the settings activity under Robolectric the way a user would, then checks what the
 * default shared preferences hold. It finds a preference's row in the list adapter, taps it and
 * works the dialog it opens. The helpers share the activity field, so open must run before
 * position, row, tap or choose. Each tap, choice or button press idles the main looper, so posted
 * work such as showing a dialog or saving a value finishes before the test reads it.
 */
package com.quatevo.wallpaper.leopard.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen as a user sees it, and the values it leaves for the renderer. */
@RunWith(RobolectricTestRunner.class)
public class LeopardSettingsTest {
    /**
     * Every key here must have a row on the screen.
     */
    private static final List<String> KEYS = Arrays.asList("ad", "full_version",
            "scrolling_mode", "virt_screens", "limit_fps", "fps", "show_direct_button",
            "button_position", "h_adjustment", "v_adjustment", "day_time_mode", "dawn_time",
            "day_time", "dusk_time", "night_time", "foreground_leaves", "butterflies",
            "butterflies_count", "fireflies", "fireflies_amount");

    /**
     * Set by open and read by every row helper; a second open replaces it with a fresh activity,
     * as the scrolling test does to check the state at start.
     */
    private LeopardSettings activity;

    private LeopardSettings open() {
        // setup runs create, start, post-create, resume and visible, so the preference list and
        // its adapter exist when it returns.
        activity = Robolectric.buildActivity(LeopardSettings.class).setup().get();
        return activity;
    }

    private SharedPreferences prefs() {
        // Values saved through the screen go to the application's default shared preferences,
        // which is what every assertion here reads.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear scan of the adapter that skips items that are not preferences; a missing key throws
     * AssertionError, which fails the test with the key named.
     */
    private int position(String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private View row(String key) {
        ListView list = activity.getListView();
        // Asks the adapter for a new view with nothing to reuse, so the row is built even when it
        // would be off screen.
        return list.getAdapter().getView(position(key), null, list);
    }

    /** Taps the row of the key and returns the dialog it opened. */
    private AlertDialog tap(String key) {
        ListView list = activity.getListView();
        int position = position(key);
        // Clicking through the list with the row's position and id lets the preference screen
        // route the click to the preference; for a checkbox row this toggles its value instead of
        // opening a dialog.
        list.performItemClick(row(key), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog of the whole run, so for a row that opens none, such as
        // limit_fps, it is an earlier dialog or null, and the caller ignores it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(String key, int index) {
        AlertDialog dialog = tap(key);
        ListView choices = dialog.getListView();
        // Clicks the entry at index in the choice list, which stores that entry's value and closes
        // the dialog; the tests expect index 2 of button_position to be stored as bottomleft.
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the view itself if it matches, else the first match among
     * its descendants in child order, or null when none does.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screenShowsEveryPreferenceAndStoresWhatTheRendererReads() {
        open();
        List<String> shown = new ArrayList<String>();
        for (String key : KEYS) {
            // row throws before the assertion when a key has no row, so this loop is what checks
            // that every key is shown.
            assertNotNull(key, row(key));
            shown.add(key);
        }
        assertEquals(KEYS, shown);

        choose("button_position", 2);
        // Ticks the limit_fps checkbox, which the assertion below expects to be on.
        tap("limit_fps");
        AlertDialog number = tap("fps");
        // Moving the seek bar only changes the dialog; the value is stored on OK, and progress 50
        // is expected to come out as 60 in the preferences and in the summary.
        find(number.getWindow().getDecorView(), SeekBar.class).setProgress(50);
        press(number, AlertDialog.BUTTON_POSITIVE);
        AlertDialog time = tap("dawn_time");
        // The time text is stored as typed, in the same HH:MM form as the defaults.
        find(time.getWindow().getDecorView(), EditText.class).setText("07:30");
        press(time, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences prefs = prefs();
        assertEquals("bottomleft", prefs.getString("button_position", null));
        assertTrue(prefs.getBoolean("limit_fps", false));
        assertEquals(60, prefs.getInt("fps", 0));
        assertEquals("07:30", prefs.getString("dawn_time", null));
        // The summary follows the stored number and shows it as plain text.
        assertEquals("60", ((Preference) activity.findPreference("fps")).getSummary());
    }

    @Test
    public void defaultsAreStoredInTheRenderersTypes() {
        open();
        // Each getter below uses the type the renderer reads with; SharedPreferences throws
        // ClassCastException when a key holds another type, so a default stored as text where an
        // int is expected fails here.
        SharedPreferences prefs = prefs();
        assertEquals("auto", prefs.getString("scrolling_mode", null));
        assertEquals(5, prefs.getInt("virt_screens", 0));
        assertFalse(prefs.getBoolean("limit_fps", true));
        assertEquals(30, prefs.getInt("fps", 0));
        assertTrue(prefs.getBoolean("show_direct_button", false));
        assertEquals("topright", prefs.getString("button_position", null));
        assertEquals(0, prefs.getInt("h_adjustment", 1));
        assertEquals(0, prefs.getInt("v_adjustment", 1));
        assertEquals("day", prefs.getString("day_time_mode", null));
        assertEquals("08:00", prefs.getString("dawn_time", null));
        assertEquals("10:00", prefs.getString("day_time", null));
        assertEquals("20:00", prefs.getString("dusk_time", null));
        assertEquals("22:00", prefs.getString("night_time", null));
        assertTrue(prefs.getBoolean("foreground_leaves", false));
        assertTrue(prefs.getBoolean("butterflies", false));
        assertEquals(5, prefs.getInt("butterflies_count", 0));
        assertTrue(prefs.getBoolean("fireflies", false));
        assertEquals("moderate", prefs.getString("fireflies_amount", null));
        // background and eye_color get no default on this screen; the scene test sets background
        // itself.
        assertFalse(prefs.contains("background"));
        assertFalse(prefs.contains("eye_color"));
    }

    @Test
    public void numberDialogStoresOnlyOnOkWithinItsRange() {
        open();
        AlertDialog dialog = tap("h_adjustment");
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(0);
        // Cancel must keep the stored default of 0 even though the bar was moved.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, prefs().getInt("h_adjustment", 1));

        dialog = tap("h_adjustment");
        SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
        // Reopening shows progress 20 for the stored 0, which also proves that cancel saved
        // nothing; the stored value is progress minus 20, so setting 0 stores -20.
        assertEquals(20, bar.getProgress());
        bar.setProgress(0);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(-20, prefs().getInt("h_adjustment", 1));
    }

    @Test
    public void customAndAutoScrollingEnableTheScreenCountAtStartAndLive() {
        open();
        Preference screens = activity.findPreference("virt_screens");
        // With the default auto mode the screen-count row starts enabled.
        assertTrue(screens.isEnabled());
        choose("scrolling_mode", 2);
        assertEquals("custom", prefs().getString("scrolling_mode", null));
        assertTrue(screens.isEnabled());
        // Index 1 is the one mode of these three that disables the screen count, and the change
        // takes effect at once, without reopening the screen.
        choose("scrolling_mode", 1);
        assertFalse(screens.isEnabled());
        choose("scrolling_mode", 0);
        assertEquals("auto", prefs().getString("scrolling_mode", null));
        assertTrue(screens.isEnabled());
        choose("scrolling_mode", 1);

        // A fresh activity must read the stored index-1 mode and disable the row from the start.
        open();
        assertFalse(activity.findPreference("virt_screens").isEnabled());
    }

    @Test
    public void choosingGpsAsksForTheLocationPermissions() {
        open();
        // Index 5 of the day-time modes is stored as gps; choosing it must also request both
        // location permissions, coarse first.
        choose("day_time_mode", 5);
        assertEquals("gps", prefs().getString("day_time_mode", null));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void fullVersionButtonOpensTheStorePageAndWithoutTagNothing() {
        open();
        // The button lives inside the full_version row's own view, so it is found in the built row
        // rather than through the activity.
        Button button = find(row("full_version"), Button.class);
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.quatevo.wallpaper.leopard",
                intent.getDataString());

        // With the tag cleared, the click must start no activity.
        button.setTag(null);
        button.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adRowShowsTheBanner() {
        open();
        // The banner is a view inside the ad row; find returns null if the row holds none, which
        // the next line catches.
        AdView banner = find(row("ad"), AdView.class);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isLoaded());
    }
}
