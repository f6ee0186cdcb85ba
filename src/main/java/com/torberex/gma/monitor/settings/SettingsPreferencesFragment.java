package com.torberex.gma.monitor.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * The settings screen's preferences (res/xml/gma_settings_preferences.xml), stored in the default
 * shared preferences under the keys SettingsActivity reads.
 */
public class SettingsPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("public void onCreate(savedInstanceState='", savedInstanceState, "')");

        addPreferencesFromResource(R.xml.gma_settings_preferences);
    }
}
