/*
 * Test helper that works the app through its screens rather than calling its code: it launches via
 * the launcher intent, writes preferences through the settings activities, clicks Start, and reads
 * the status text and dialogs. The app does its network and camera work on its own threads, so
 * idleUntil alternates running the main looper with short real sleeps until a condition holds.
 * start and the tests build their waits on it, usually with running or dialogMessage as the
 * condition.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: the launcher, the settings screens and the buttons. */
final class Driver {

	/** Starts the activity that the launcher's intent resolves to. */
	@SuppressWarnings("unchecked")
	static ActivityController<CamActivity> launchController() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.taltato.myipcam");
		// The class is taken from the launch intent, so the manifest's launcher entry decides
		// which activity is built.
		Class<CamActivity> type = (Class<CamActivity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static CamActivity launch() throws Exception {
		return launchController().get();
	}

	/** Sets preferences through a settings screen, as pairs of key and value. */
	static void set(Class<? extends PreferenceActivity> screenType, String... keysAndValues) {
		// Each call builds a fresh screen, so the values are saved to default shared preferences
		// by the preferences themselves.
		PreferenceActivity screen = Robolectric.buildActivity(screenType).setup().get();
		// Arguments come in key and value pairs. An odd count throws an index error when the last
		// value is read.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Preference preference = screen.findPreference(keysAndValues[i]);
			String value = keysAndValues[i + 1];
			// A preference that is neither text nor list is treated as a checkbox, and only "true"
			// in any case checks it. An unknown key arrives here as null and throws.
			if (preference instanceof EditTextPreference) {
				((EditTextPreference) preference).setText(value);
			} else if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
			}
		}
	}

	/** Runs the main looper until the condition holds, letting the app's threads work. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is thirty seconds of wall-clock time, because the app's threads run in real
		// time, not in looper time.
		long end = System.nanoTime() + 30_000_000_000L;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			// Sleeping gives the app's background threads time to run and post to the main looper.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// runs what the app's threads posted before the condition came to hold
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks Start and waits until the starter has run: capture runs, or a dialog other than the progress shows. */
	static void start(final CamActivity activity) throws Exception {
		activity.findViewById(R.id.startButton).performClick();
		// Returns once the notification service has started or a non-progress dialog shows, so
		// callers can check the outcome right away.
		idleUntil(() -> running() || dialogMessage() != null);
	}

	/** The starter's last step starts the notification service. */
	static boolean running() {
		// Peeks without consuming, so a test can still take the started service with
		// getNextStartedService afterwards.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
	}

	static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs count as no message, so waits for a dialog skip the one shown while
		// starting.
		return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
	}
}
