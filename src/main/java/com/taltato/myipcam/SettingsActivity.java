/*
 * Preference screen that inflates its entries from the settings XML resource, storing the values
 * in the app's default shared preferences.
 */
package com.taltato.myipcam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences defined in settings.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
	
}
