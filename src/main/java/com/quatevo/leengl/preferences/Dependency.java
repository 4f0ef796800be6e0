package com.quatevo.leengl.preferences;

import android.content.Context;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Link between a dependent preference and the radio group whose values enable it.
 */
public class Dependency {
    public final Preference dependent;
    public final RadioGroupPreference radioGroup;
    /** The radio group values that enable the dependent. */
    public final List<String> allowedValues = new ArrayList<String>();

    /**
     * The context is the screen that holds both preferences.
     */
    public Dependency(Context context, Preference dependent,
            RadioGroupPreference radioGroup) {
        // The context is not kept, and allowedValues starts empty for the caller to fill.
        this.dependent = dependent;
        this.radioGroup = radioGroup;
    }
}
