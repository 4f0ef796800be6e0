package com.quatevo.leengl;

/**
 * Attribute arrays and indices of the library's preferences, as aapt generates them from
 * res/values/attrs.xml.
 */
public final class Styleable {
    /** Attributes read by preferences that depend on a value of a RadioGroupPreference. */
    public static final int[] RadioGroupPreference = R.styleable.RadioGroupPreference;
    public static final int RadioGroupPreference_radioGroupValueDependency = R.styleable.RadioGroupPreference_radioGroupValueDependency;

    /** Attributes of SeekBarPreference; VolumeControlPreference reads its title from them. */
    public static final int[] SeekBarPreference = R.styleable.SeekBarPreference;
    public static final int SeekBarPreference_android_title = R.styleable.SeekBarPreference_android_title;
    public static final int SeekBarPreference_android_max = R.styleable.SeekBarPreference_android_max;
    public static final int SeekBarPreference_android_min = R.styleable.SeekBarPreference_android_min;

    private Styleable() {
    }
}
