/*
 * Lets the user choose an integer in a dialog. onCreateDialogView builds a centred number label
 * over a seek bar, and onProgressChanged keeps the label in step while the bar moves.
 * onDialogClosed stores the choice only on OK. The range comes from android:min and android:max (0
 * and 100 when absent), and the seek bar works in offsets from min. setValue is the single path
 * that updates the field, persists the int and rewrites the summary.
 */
package com.quatevo.leengl.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatevo.leengl.R;

/**
 * Dialog preference that picks a whole number between android:min and android:max with a seek bar
 * and stores it as an int. Its summary shows the stored number.
 */
public class SeekBarPreference extends DependentDialogPreference implements
        SeekBar.OnSeekBarChangeListener {
    private final int min;
    private final int max;
    private int value;
    private SeekBar bar;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.dialogPreferenceStyle);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreference);
        try {
            // The range is read once here and stays fixed for the preference's lifetime.
            this.min = array.getInt(R.styleable.SeekBarPreference_android_min, 0);
            this.max = array.getInt(R.styleable.SeekBarPreference_android_max, 100);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected Object getDefaultValue(TypedArray array, int index) {
        return array.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, the persisted int wins, with the current field (0 on a new instance) as the
        // fallback; otherwise the XML default is applied and also persisted.
        setValue(restorePersistedValue ? getPersistedInt(this.value) : (Integer) defaultValue);
    }

    private void setValue(int value) {
        this.value = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }

    @Override
    protected View onCreateDialogView() {
        float density = getContext().getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, padding);

        this.valueText = new TextView(getContext());
        this.valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.valueText.setText(String.valueOf(this.value));
        layout.addView(this.valueText);

        // SeekBar counts from 0, so the bar holds the offset from the minimum.
        this.bar = new SeekBar(getContext());
        // With min 10 and max 50 the bar runs 0..40, and a value of 25 starts it at progress 15.
        this.bar.setMax(this.max - this.min);
        this.bar.setProgress(this.value - this.min);
        this.bar.setOnSeekBarChangeListener(this);
        layout.addView(this.bar);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Progress 15 maps back to 25; a cancelled dialog or a listener that refuses the value
        // leaves the stored value alone.
        int newValue = this.min + this.bar.getProgress();
        if (positiveResult && callChangeListener(newValue)) {
            setValue(newValue);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label follows the drag; nothing is stored until the dialog closes.
        this.valueText.setText(String.valueOf(this.min + progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
