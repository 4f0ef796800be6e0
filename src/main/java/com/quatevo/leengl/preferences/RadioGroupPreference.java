package com.quatevo.leengl.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A choice among radio buttons (entries, with entryValues), stored as a String. Preferences that
 * name it as their dependency can be enabled for some of its values only.
 */
public class RadioGroupPreference extends ListPreference {
    /**
     * Kept because Preference does not expose the default it parsed.
     */
    private Object defaultValue;

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // The framework calls this during inflation only when android:defaultValue is set, so
        // defaultValue otherwise stays null.
        defaultValue = super.onGetDefaultValue(array, index);
        return defaultValue;
    }

    /**
     * The android:defaultValue given in XML, or null when there is none.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
