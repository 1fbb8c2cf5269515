/*
 * Robolectric tests of the settings screens and FtpPreferences. The first test follows the menu to
 * SettingsActivity and checks the defaults and preference types declared there. It then clicks the
 * custom FTP entry to reach FTPSettingsActivity, with its default port and masked password. The
 * second test reads FtpPreferences over default shared preferences, before and after values are
 * set through the FTP screen.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.taltato.myipcam.preferences.FtpPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void menuOpensSettingsWithEveryPreferenceAndCustomFtpScreen() throws Exception {
		CamActivity activity = Driver.launch();
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		ListPreference type = (ListPreference) settings.findPreference("upload_type");
		// The default upload type, followed by the only two values it may take.
		assertEquals("MY_DROID_CAM", type.getValue());
		assertEquals(Arrays.asList("MY_DROID_CAM", "FTP"), Arrays.asList(type.getEntryValues()));
		assertEquals("60", ((ListPreference) settings.findPreference("upload_rate")).getValue());
		assertEquals(settings.getString(R.string.default_message), ((EditTextPreference) settings.findPreference("upload_message")).getText());
		assertTrue(settings.findPreference("mydroidcam_user") instanceof EditTextPreference);
		// Every boolean setting must be a checkbox, because Driver.set treats any key that is
		// neither text nor list as one.
		for (String key : new String[] { "upload_location", "upload_heading", "upload_index", "hi_quality", "do_autofocus", "stop_if_dark" }) {
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
		}

		int customFtp = settings.findPreference("custom_ftp").getOrder();
		// The entry's order is used as its position in the screen's list, which holds while
		// preferences keep their declared order. The click then starts the FTP screen as a tap
		// would.
		settings.getPreferenceScreen().onItemClick(null, null, customFtp, 0);
		intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(FTPSettingsActivity.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity ftp = Robolectric.buildActivity(FTPSettingsActivity.class, intent).setup().get();
		assertEquals("21", ((EditTextPreference) ftp.findPreference("ftp_port")).getText());
		// Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the class bits set
		// alongside them don't affect the check.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
				((EditTextPreference) ftp.findPreference("ftp_password")).getEditText().getInputType() & InputType.TYPE_MASK_VARIATION);
	}

	@Test
	public void ftpPreferencesGiveStoredSettingsOrAnonymousDefaults() {
		FtpPreferences preferences = new FtpPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		// Nothing is stored yet: host is null, the login falls back to anonymous values, and the
		// folder is empty.
		assertEquals(null, preferences.getHost());
		assertEquals("anonymous", preferences.getUsername());
		assertEquals("anonymous@anonymous.com", preferences.getPassword());
		assertEquals("", preferences.getFolder());

		Driver.set(FTPSettingsActivity.class, "ftp_host", "ftp.example", "ftp_user", "cam", "ftp_password", "secret", "ftp_folder", "pics");
		// The same FtpPreferences object returns the new values, so it reads shared preferences on
		// each call, not once at construction.
		assertEquals("ftp.example", preferences.getHost());
		assertEquals("cam", preferences.getUsername());
		assertEquals("secret", preferences.getPassword());
		assertEquals("pics", preferences.getFolder());
	}
}
