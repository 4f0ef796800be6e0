/*
 * A dialog preference that reads, from its XML attributes, the values of another preference that
 * should enable it, and returns them from getValues. DependentPreferenceActivity reads those
 * values. Subclasses can supply their own default value through the getDefaultValue hook.
 */
package com.quatevo.leengl.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.quatevo.leengl.R;

public abstract class DependentDialogPreference extends DialogPreference implements
        DependencyValues {
    /**
     * Stays null when the attribute is absent; the activity then skips this preference.
     */
    private CharSequence[] values;
    private Object defaultValue;

    public DependentDialogPreference(Context context) {
        this(context, null);
    }

    public DependentDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DependentDialogPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.RadioGroupPreference);

        // A text array is tried first. If reading it throws, the attribute is read as one string
        // and wrapped in a one-element array.
        try {
            this.values = array
                    .getTextArray(R.styleable.RadioGroupPreference_radioGroupValueDependency);
        } catch (Exception e) {
            String s = array
                    .getString(R.styleable.RadioGroupPreference_radioGroupValueDependency);
            if (s != null) {
                this.values = new String[1];
                this.values[0] = s;
            }
        } finally {
            // Runs on both paths, so the TypedArray is always released.
            array.recycle();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // The subclass hook is asked first; only a null answer falls back to the framework's
        // reading of the attribute. The result is kept in defaultValue.
        defaultValue = getDefaultValue(array, index);
        if (defaultValue == null) {
            defaultValue = super.onGetDefaultValue(array, index);
        }
        return defaultValue;
    }

    protected Object getDefaultValue(TypedArray array, int index) {
        return null;
    }

    @Override
    public CharSequence[] getValues() {
        return this.values;
    }
}
