/*
 * Enables or disables preferences according to the current value of the RadioGroupPreference they
 * depend on. onCreate inflates the screen, collects every preference that implements
 * DependencyValues, and records a Dependency for each one whose dependency key names a
 * RadioGroupPreference. It also sets the starting enabled state from the stored value. Between
 * onResume and onPause the activity listens for shared preference changes and re-evaluates each
 * Dependency whose radio group key changed.
 */
package com.quatevo.leengl.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.quatevo.leengl.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DependentPreferenceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created lazily, so it stays null when no preference qualifies; onSharedPreferenceChanged
     * returns at once in that case.
     */
    private ArrayList<Dependency> dependencies;

    /**
     * Walks the tree depth first. A group's nested results are added before the group itself, and
     * the group itself counts too if it implements DependencyValues.
     */
    private List<Preference> collectDependentPreferences(PreferenceGroup group) {
        List<Preference> dependent = new ArrayList<Preference>();
        int count = group.getPreferenceCount();
        Preference preference;
        for (int i = 0; i < count; i++) {
            preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                dependent.addAll(collectDependentPreferences((PreferenceGroup) preference));
            }
            if (preference instanceof DependencyValues) {
                dependent.add(preference);
            }
        }
        return dependent;
    }

    protected abstract int getPreferencesResource();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesResource());

        SharedPreferences prefs;
        String value;

        for (Preference dependent : collectDependentPreferences(getPreferenceScreen())) {
            CharSequence[] allowedValues = ((DependencyValues) dependent)
                    .getValues();
            String key = dependent.getDependency();
            // Both a dependency key and a list of allowed values are required; otherwise the
            // preference gets no Dependency.
            if (key == null || allowedValues == null) {
                continue;
            }
            // When castTo yields null, this dependent is skipped, so only radio groups can drive
            // the enabled state here.
            RadioGroupPreference depends = ViewUtils.castTo(findPreference(key),
                    RadioGroupPreference.class);
            if (depends == null) {
                continue;
            }
            if (this.dependencies == null) {
                this.dependencies = new ArrayList<Dependency>();
            }

            Dependency dep = new Dependency(this, dependent, depends);
            this.dependencies.add(dep);
            for (CharSequence s : allowedValues) {
                // Values are stored as Strings, so the later contains checks compare plain text.
                dep.allowedValues.add((String) s);
            }
            prefs = depends.getSharedPreferences();
            if (prefs != null) {
                // An unset key falls back to the radio group's default value as text. For example,
                // with allowed values {"a","b"} and a stored "c", the dependent starts disabled.
                value = prefs.getString(key, depends.getDefaultValue()
                        .toString());
                dependent.setEnabled(dep.allowedValues.contains(value));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are handled only while the activity
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if (this.dependencies == null) {
            return;
        }

        for (Dependency dep : this.dependencies) {
            // One radio group may drive several dependents; every matching entry is updated.
            if (dep.radioGroup.getKey().equals(key)) {
                // Here a missing value becomes "", not the radio group default that onCreate uses.
                String value = sharedPreferences.getString(key, "");
                dep.dependent.setEnabled(dep.allowedValues.contains(value));
            }
        }
    }
}
