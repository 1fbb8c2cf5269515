/*
 * Robolectric tests of capture with the default upload type, run against a CamServiceStub on a
 * free local port. Before each test the service starts on a fresh temp folder, the JVM's HTTP
 * proxy is pointed at it so the app's requests reach it, and the settings screen sets the user,
 * message and rate. The tests drive Start, broadcasts, sharing and rotation through Driver. They
 * then check what the service stored for each request, the dialogs and the buttons. Two camera
 * shadows make the camera fail to open or fail to start its preview.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import camservice.CamServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamServiceCaptureTest {

	private CamServiceStub service;

	private File uploads;

	@Before
	public void startService() throws Exception {
		uploads = Files.createTempDirectory("camservice").toFile();
		// Port 0 lets the service pick a free port, which getPort reads back for the proxy
		// settings.
		service = new CamServiceStub(0, uploads);
		// HttpClientFactory builds clients with useSystemProperties, so these properties send the
		// app's plain HTTP requests to the service whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		Driver.set(SettingsActivity.class, "mydroidcam_user", "alice", "upload_message", "Garden", "upload_rate", "30");
	}

	@After
	public void stopService() {
		// The properties are cleared so that later tests in the same JVM don't send requests to a
		// stopped port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		service.stop();
	}

	/**
	 * Loads the headers the service saved for the user's n-th request, counting from 1, from the
	 * properties file in that user's folder.
	 */
	private Properties uploadHeaders(int n) throws Exception {
		Properties headers = new Properties();
		InputStream in = new FileInputStream(new File(uploads, "alice/" + n + ".properties"));
		try {
			headers.load(in);
		} finally {
			in.close();
		}
		return headers;
	}

	@Test
	public void startRegistersAndPostsPictures() throws Exception {
		final CamActivity activity = Driver.launch();
		Driver.start(activity);
		assertNull(Driver.dialogMessage());
		// Advances the main looper's clock by a second so timed work posted by the start comes
		// due. idleUntil then waits for the stored upload and for the picture to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Driver.idleUntil(() -> new File(uploads, "alice/1.properties").exists() && !activity.takingPicture);
		Properties headers = uploadHeaders(1);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The key sent with the upload must equal the one the app stored under mydroidcam_key.
		assertEquals(preferences.getString("mydroidcam_key", null), headers.getProperty("X-MDC-KEY"));
		// The delay header carries the upload_rate of 30 that startService set.
		assertEquals("30", headers.getProperty("X-MDC-DELAY"));
		assertEquals("Garden", headers.getProperty("X-MDC-DESCRIPTION"));
		assertTrue(new File(uploads, "alice/1.jpg").length() > 0);
		assertFalse(activity.uploadFailed);
	}

	@Test
	public void userOfAnotherDeviceOrNoUserGivesStartError() throws Exception {
		// Registers the same user name with a different key first, so the app's own registration
		// finds the name taken by another device.
		HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + service.getPort() + "/alice/register").openConnection();
		other.setRequestProperty("X-MDC-KEY", "0123456789ABCDEF");
		assertEquals(200, other.getResponseCode());
		CamActivity activity = Driver.launch();
		Driver.start(activity);
		assertEquals("User 'alice' is registered to a different device", Driver.dialogMessage());
		assertFalse(activity.findViewById(R.id.stopButton).isEnabled());

		// With an empty user name, Start gives a settings error instead.
		Driver.set(SettingsActivity.class, "mydroidcam_user", "");
		activity = Driver.launch();
		Driver.start(activity);
		assertEquals("MyDroidCam.com user name is not configured in settings", Driver.dialogMessage());
	}

	@Test
	public void broadcastsStartRetryingAfterFailureAndStop() throws Exception {
		Driver.set(SettingsActivity.class, "mydroidcam_user", "");
		final CamActivity activity = Driver.launch();
		// Starting by broadcast with no user name shows only the progress dialog, and it closes
		// with no error dialog after it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.taltato.myipcam.START_IP_CAM"));
		Driver.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertNull(Driver.dialogMessage());

		Driver.set(SettingsActivity.class, "mydroidcam_user", "alice");
		// Once a user is set, ten seconds of looper time let the retry run. The wait then lasts
		// until the notification service has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Driver.idleUntil(Driver::running);
		assertTrue(activity.findViewById(R.id.stopButton).isEnabled());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.taltato.myipcam.STOP_IP_CAM"));
		// The stop broadcast is handled first. Three more seconds then let the stop finish before
		// the buttons and status are checked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
		assertEquals(activity.getString(R.string.status_not_started), Driver.status(activity));
	}

	@Test
	public void shareOffersCamAddressWhileRunning() throws Exception {
		CamActivity activity = Driver.launch();
		Driver.start(activity);
		shadowOf(activity).clickMenuItem(R.id.share);
		// Sharing while running opens a chooser wrapping a send intent whose text is the cam's
		// address for the user.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.camservice.example/alice/", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rotationWhileStartedKeepsLayout() throws Exception {
		ActivityController<CamActivity> controller = Driver.launchController();
		final CamActivity activity = controller.get();
		Driver.start(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Waits until no picture is being taken, so the rotation happens in a steady started
		// state.
		Driver.idleUntil(() -> !activity.takingPicture);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		// While capture is started, the new orientation is refused: a toast shows and the same
		// activity keeps its landscape root.
		assertEquals("Sorry, screen rotation while IP Cam is started does not work well", ShadowToast.getTextOfLatestToast());
		assertEquals(LinearLayout.HORIZONTAL, CamActivityTest.rootLayout(activity).getOrientation());
	}

	/** A camera whose preview can't start, as when another app holds it. */
	@Implements(Camera.class)
	public static class PreviewFailingCamera extends ShadowCamera {
		/**
		 * Only startPreview is replaced, so opening the camera succeeds and the failure comes
		 * afterwards. That is why the test waits for the dialog.
		 */
		@Implementation
		protected void startPreview() {
			throw new RuntimeException("preview failed");
		}
	}

	/** A camera that another app holds, so it can't be opened. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * open is static on Camera, so this shadow makes every open in the test throw.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraGivesUnexpectedError() throws Exception {
		CamActivity activity = Driver.launch();
		Driver.start(activity);
		assertEquals("Could not access camera.", Driver.dialogMessage());
		// The progress dialog must be dismissed when the start fails.
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	@Config(shadows = PreviewFailingCamera.class)
	public void unexpectedErrorReportsByMailOrCloses() throws Exception {
		CamActivity activity = Driver.launch();
		Driver.start(activity);
		Driver.idleUntil(() -> Driver.dialogMessage() != null);
		assertEquals("Could not access camera.", Driver.dialogMessage());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button offers a mail report: it starts a chooser around a send intent whose
		// text holds the exception message, then closes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("preview failed"));
		assertTrue(activity.isFinishing());

		activity = Driver.launch();
		Driver.start(activity);
		Driver.idleUntil(() -> Driver.dialogMessage() != null);
		// The negative button only closes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
