/*
 * Looks up the default SharedPreferences for the given Context once, at construction, and keeps
 * them in a field.
 */
package com.taltato.myipcam.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsHelper
{	
	private SharedPreferences preferences;
	
	public SettingsHelper(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
}
