/*
 * Checks the delay in seconds that UploadDelayUtil.getNextDelay returns, with each call counting
 * as one upload. For the default upload type, the delay never goes below 30 seconds and becomes
 * 300 after 100 uploads in a day. For FTP, the configured rate is returned unchanged.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadDelayUtilTest {

	@Test
	public void serviceDelayIsAtLeast30sAnd300sOver100UploadsADay() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		preferences.edit().putString("upload_rate", "10").commit();
		// Calls 1 to 100 get the 30 second floor even though the rate asks for 10, and the 101st
		// call gets 300.
		for (int upload = 1; upload <= 100; upload++) {
			assertEquals(30, UploadDelayUtil.getNextDelay(preferences));
		}
		assertEquals(300, UploadDelayUtil.getNextDelay(preferences));

		// a new day starts the count again
		int today = preferences.getInt("mdc_upload_day", 0);
		// Moving the stored day back by one makes the next call see a new day and restart the
		// count.
		preferences.edit().putInt("mdc_upload_day", today - 1).commit();
		assertEquals(30, UploadDelayUtil.getNextDelay(preferences));

		preferences.edit().putString("upload_rate", "45").commit();
		// A rate above the floor, such as 45, is returned unchanged.
		assertEquals(45, UploadDelayUtil.getNextDelay(preferences));
		preferences.edit().putString("upload_type", "FTP").putString("upload_rate", "10").commit();
		// With FTP, a 10 second rate is not raised to 30.
		assertEquals(10, UploadDelayUtil.getNextDelay(preferences));
	}
}
