/*
 * Robolectric tests of CaptureActivity and NotificationHelper. The capture screen's Start and Stop
 * buttons enable each other in turn. The helper's capturing notification opens that screen until
 * it is cancelled. The helper is given its context and notification manager through setters before
 * showCapturing is called.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.taltato.myipcam.ui.CaptureActivity;
import com.taltato.myipcam.util.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

	@Test
	public void startAndStopSwapWhichButtonIsOn() {
		// setup runs create, start and resume, so the buttons are laid out and wired before they
		// are clicked.
		Activity screen = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		screen.findViewById(R.id.startButton).performClick();
		assertFalse(screen.findViewById(R.id.startButton).isEnabled());
		assertTrue(screen.findViewById(R.id.stopButton).isEnabled());
		screen.findViewById(R.id.stopButton).performClick();
		assertTrue(screen.findViewById(R.id.startButton).isEnabled());
		assertFalse(screen.findViewById(R.id.stopButton).isEnabled());
	}

	@Test
	public void capturingNotificationLeadsToCaptureScreenUntilCancelled() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationHelper helper = new NotificationHelper();
		helper.setContext(app);
		helper.setNotificationManager(manager);
		helper.showCapturing();
		// Only one notification exists at this point, so the first one is the one just shown.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_capturing_title), notification.tickerText);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		// Resolving the saved intent through the package manager checks the manifest entry as well
		// as the intent's target.
		assertEquals(CaptureActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		helper.cancelCapturing();
		// Cancelling removes the notification, leaving the manager with none.
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
