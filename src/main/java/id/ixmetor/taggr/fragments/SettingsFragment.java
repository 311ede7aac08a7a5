/*
 * Preference screen that inflates its hierarchy from the preferences XML resource when the support
 * library asks for it. The fragment keeps no state of its own.
 */
package id.ixmetor.taggr.fragments;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import id.ixmetor.taggr.R;

/**
 * Shows the preferences of res/xml/preferences.xml. They are stored in the default shared
 * preferences, where the activities read them.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }
}
