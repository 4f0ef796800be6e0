/*
 * A preference row whose seek bar reads and sets the music stream volume through AudioManager,
 * with a silent icon on the left and a sound-on icon on the right. onSetInitialValue captures the
 * current and maximum volume from the system, not from stored preferences. onCreateView hands back
 * an empty vertical LinearLayout, and onBindView rebuilds the title and slider row inside it on
 * each bind. onProgressChanged writes user moves straight to the stream, so the system volume is
 * the only state the slider changes.
 */
package com.quatevo.leengl.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatevo.leengl.util.ViewUtils;
import com.quatevo.leengl.R;

public class VolumeControlPreference extends BasePreference implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Fetched once in the constructor and used for both reading and writing the music stream.
     */
    private AudioManager audioManager;
    private String title;
    /**
     * Both volumes stay 0 until onSetInitialValue runs, and the slider then shows an empty range.
     */
    private int currentVolume = 0;
    private int maxVolume = 0;

    public VolumeControlPreference(Context context) {
        this(context, null);
    }

    public VolumeControlPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeControlPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreference);
        try {
            // The title comes from android:title through the SeekBarPreference styleable. It is
            // shown in a plain TextView built in onBindView.
            this.title = array.getString(R.styleable.SeekBarPreference_android_title);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected Object getDefaultValue(TypedArray array, int index) {
        // Supplies 0 as the default, since the real value is read from AudioManager.
        return 0;
    }

    @Override
    protected void onBindView(View v) {
        super.onBindView(v);
        // If the bound view is not a LinearLayout, nothing is built and the row stays empty.
        LinearLayout l = ViewUtils.castTo(v, LinearLayout.class);
        if (l == null) {
            return;
        }
        // Clearing first makes each bind rebuild the same two children instead of appending more
        // to a reused row.
        l.removeAllViews();

        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams lp_tv = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins are multiplied by density; with density 2.0, 8 becomes 16 pixels.
        lp_tv.setMargins((int) (8 * this.density), 0, 0, 0);
        tv.setLayoutParams(lp_tv);
        tv.setText(this.title);
        l.addView(tv);

        LinearLayout l2 = new LinearLayout(getContext());
        ViewGroup.LayoutParams lp_l2 = new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        l2.setLayoutParams(lp_l2);
        l2.setOrientation(LinearLayout.HORIZONTAL);

        ImageView iv1 = new ImageView(getContext());
        LinearLayout.LayoutParams lp_iv1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp_iv1.setMargins((int) (8 * this.density), 0,
                (int) (2 * this.density), 0);
        lp_iv1.gravity = Gravity.CENTER_VERTICAL;
        iv1.setLayoutParams(lp_iv1);
        iv1.setImageResource(android.R.drawable.ic_lock_silent_mode);
        l2.addView(iv1);

        SeekBar sb = new SeekBar(getContext());
        LinearLayout.LayoutParams lp_sb = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp_sb.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 lets the seek bar take all width left between the two wrap-content icons.
        lp_sb.weight = 1f;
        sb.setLayoutParams(lp_sb);
        // The range runs from 0 to the stream maximum captured in onSetInitialValue. The thumb
        // starts at the volume read at that time, not at the live volume.
        sb.setMax(this.maxVolume);
        sb.setProgress(this.currentVolume);
        sb.setOnSeekBarChangeListener(this);
        l2.addView(sb);

        ImageView iv2 = new ImageView(getContext());
        LinearLayout.LayoutParams lp_iv2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp_iv2.setMargins((int) (2 * this.density), 0,
                (int) (8 * this.density), 0);
        lp_iv2.gravity = Gravity.CENTER_VERTICAL;
        iv2.setLayoutParams(lp_iv2);
        iv2.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        l2.addView(iv2);

        l.addView(l2);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // A fresh LinearLayout replaces a parent view of any other type. The vertical orientation
        // places the title above the slider row.
        LinearLayout l = ViewUtils.castTo(super.onCreateView(parent),
                LinearLayout.class);
        if (l == null) {
            l = new LinearLayout(getContext());
        }
        l.removeAllViews();
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // The setProgress call in onBindView is not from the user, so binding never changes the
        // volume.
        if (fromUser) {
            this.currentVolume = progress;
            // Keeps the value within the stream's range. Flags 0 means the system volume UI is not
            // shown.
            if (this.currentVolume <= this.maxVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        this.currentVolume, 0);
            }
        }

    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Both arguments are ignored; the values are re-read from the system on each call.
        this.currentVolume = this.audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        this.maxVolume = this.audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; volume is applied on each progress change
     * instead.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
