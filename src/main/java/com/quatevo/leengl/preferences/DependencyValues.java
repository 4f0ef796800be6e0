package com.quatevo.leengl.preferences;

/**
 * A preference that is enabled only while its RadioGroupPreference dependency holds one of the
 * values returned here; null means it takes part in no value dependency.
 */
public interface DependencyValues {
    CharSequence[] getValues();
}
