/*
 * Reads FTP settings from a SharedPreferences store under fixed keys, and gives a default for any
 * absent key: null for the host, anonymous credentials for the user and password, and an empty
 * string for the folder.
 */
package com.taltato.myipcam.preferences;

import android.content.SharedPreferences;

import com.taltato.myipcam.io.FtpSettings;

public class FtpPreferences implements FtpSettings
{
	private static final String PREFERENCE_FTP_HOST = "ftp_host";
	private static final String PREFERENCE_FTP_USER = "ftp_user";
	private static final String PREFERENCE_FTP_PASSWORD = "ftp_password";
	private static final String PREFERENCE_FTP_FOLDER = "ftp_folder";

	/**
	 * Fallback values returned by getUsername and getPassword when their keys are unset.
	 */
	private static final String ANONYMOUS_USER = "anonymous";
	private static final String ANONYMOUS_PASSWORD = "anonymous@anonymous.com";
	
	private SharedPreferences preferences;
	
	public FtpPreferences(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}
	
	@Override
	public String getHost()
	{
		// Returns null when no host is stored, so callers must handle a missing host.
		return preferences.getString(PREFERENCE_FTP_HOST, null);
	}
	
	@Override
	public String getUsername()
	{
		return preferences.getString(PREFERENCE_FTP_USER, ANONYMOUS_USER);
	}
	
	@Override
	public String getPassword()
	{
		return preferences.getString(PREFERENCE_FTP_PASSWORD, ANONYMOUS_PASSWORD);
	}
	
	@Override
	public String getFolder()
	{
		// Returns an empty string, not null, when no folder is stored.
		return preferences.getString(PREFERENCE_FTP_FOLDER, "");
	}
}
