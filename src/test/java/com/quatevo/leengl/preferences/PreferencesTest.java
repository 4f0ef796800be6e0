/*
 * Robolectric tests that build the app's settings activity and exercise two library preferences.
 * The first adds a volume row at run time, then checks its list view and drives its seek bar with
 * a key press. The second reads a seek-bar preference's value-dependency attribute, given either
 * as a plain string or as an array resource.
 */
package com.quatevo.leengl.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatevo.wallpaper.leopard.lite.LeopardSettings;
import com.quatevo.wallpaper.leopard.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library's preference rows outside the app's own screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @SuppressWarnings("deprecation")
    @Test
    public void volumeControlShowsTitleAndBarAndDraggingSetsMusicVolume() {
        // setup drives the activity through its start-up, so the preference screen and list view
        // exist.
        PreferenceActivity screen = Robolectric.buildActivity(LeopardSettings.class).setup().get();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // A known starting volume of 4 lets the bar's initial progress be checked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "Volume")
                .addAttribute(android.R.attr.defaultValue, "0").build();
        VolumeControlPreference volume = new VolumeControlPreference(screen, attrs);
        screen.getPreferenceScreen().addPreference(volume);
        // Idling the main looper lets the list rebuild after addPreference, so the new row is in
        // the adapter.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = screen.getListView();
        // The volume preference was added last, so it is the adapter's last row.
        int position = list.getAdapter().getCount() - 1;
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        // The row's first child is the title. The second is a group holding an image, the seek bar
        // and another image.
        assertEquals("Volume", ((TextView) row.getChildAt(0)).getText().toString());
        ViewGroup bar = (ViewGroup) row.getChildAt(1);
        assertTrue(bar.getChildAt(0) instanceof ImageView);
        assertTrue(bar.getChildAt(2) instanceof ImageView);
        SeekBar seekBar = (SeekBar) bar.getChildAt(1);
        // The bar's range is the music stream's own maximum, and its progress is the current
        // volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(4, seekBar.getProgress());

        // A right key press is a user change, so progress goes from 4 to 5 and the preference
        // writes 5 to the music stream.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Setting the bar from code, as binding does, leaves the volume alone.
        seekBar.setProgress(1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void valueDependencyTakesOneValueAsStringOrSeveralAsArray() {
        // The activity is never set up here; it only provides a context with the app's resources.
        Context context = Robolectric.buildActivity(LeopardSettings.class).get();
        // A plain string value becomes a one-element array.
        AttributeSet one = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radioGroupValueDependency, "custom").build();
        assertArrayEquals(new CharSequence[] { "custom" },
                new SeekBarPreference(context, one).getValues());

        // A reference to an array resource resolves to that array's entries, in their order.
        AttributeSet several = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radioGroupValueDependency, "@array/scrolling_mode_values")
                .build();
        assertArrayEquals(new CharSequence[] { "auto", "builtin", "custom" },
                new SeekBarPreference(context, several).getValues());
    }
}
