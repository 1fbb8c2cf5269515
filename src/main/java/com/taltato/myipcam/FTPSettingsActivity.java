/*
 * Settings screen that shows only the preferences in the FTP settings XML resource.
 */
package com.taltato.myipcam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FTPSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ftp_settings);
	}
	
}
