package com.quatevo.leengl.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Base of the library's custom preference rows: gives them the display density for sizes in dp
 * and a hook to parse their own default value.
 */
public abstract class BasePreference extends Preference {
    /** Pixels per dp of the preference's context. */
    protected final float density;

    public BasePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read once, when the row is built.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // The subclass hook runs first. The framework's parsing is used only when the hook returns
        // null.
        Object value = getDefaultValue(array, index);
        return value != null ? value : super.onGetDefaultValue(array, index);
    }

    /**
     * Subclasses override this to parse their own default. Returning null defers to the framework.
     */
    protected Object getDefaultValue(TypedArray array, int index) {
        // A subclass that does not override this gets the framework's parsing unchanged.
        return null;
    }
}
