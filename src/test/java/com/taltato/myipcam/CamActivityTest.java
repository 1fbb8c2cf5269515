/*
 * Robolectric tests of the main screen while capture is stopped: its state right after launch, the
 * panel opened by the menu button and its help entry, the share action's problem dialogs, and the
 * layout reloaded on rotation. Every test launches through Driver, which resolves the launcher
 * intent, so each test also checks which activity the launcher opens.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

	@Test
	public void launcherOpensMainScreenNotStarted() throws Exception {
		CamActivity activity = Driver.launch();
		assertEquals(activity.getString(R.string.status_not_started), Driver.status(activity));
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
		assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
		ImageView lastSnap = (ImageView) activity.findViewById(R.id.lastSnapView);
		// The idle picture is checked by the drawable resource it was created from, not by its
		// pixels.
		assertEquals(R.drawable.my_ip_cam_home, shadowOf(lastSnap.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void menuButtonOpensOptionsAndHelpOpensBrowser() throws Exception {
		CamActivity activity = Driver.launch();
		activity.findViewById(R.id.menuButton).performClick();
		// The click only posts the panel's creation, so the main looper is idled to make its
		// window exist before the window list is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The newest window is taken as the panel. Its first child holds the three entries, and
		// the second entry is help.
		View panel = windows.get(windows.size() - 1);
		ViewGroup items = (ViewGroup) ((ViewGroup) panel).getChildAt(0);
		assertEquals(3, items.getChildCount());
		TextView help = (TextView) items.getChildAt(1);
		assertEquals(activity.getString(R.string.help), help.getText().toString());

		help.performClick();
		// Clicking help starts a view intent for the help page in a browser instead of opening a
		// screen inside the app.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.camservice.example/myipcam-help.html", browser.getDataString());
	}

	@Test
	public void shareShowsProblemWhenStoppedOrOnFtp() throws Exception {
		CamActivity activity = Driver.launch();
		shadowOf(activity).clickMenuItem(R.id.share);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please start the IP Cam to ensure it is ready for viewing and sharing", Driver.dialogMessage());

		// Once the upload type is FTP, the problem reported changes, because the cam address can't
		// be derived from a custom server.
		Driver.set(SettingsActivity.class, "upload_type", "FTP");
		shadowOf(activity).clickMenuItem(R.id.share);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("IP Cam address can not be determined for Custom FTP serve type", Driver.dialogMessage());
	}

	@Test
	public void rotationWhileStoppedLoadsLayoutForOrientation() throws Exception {
		ActivityController<CamActivity> controller = Driver.launchController();
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		// The controller may rebuild the activity on a configuration change, so controller.get()
		// is read again after each change rather than reusing an old reference.
		controller.configurationChange(config);
		assertEquals(LinearLayout.VERTICAL, rootLayout(controller.get()).getOrientation());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		CamActivity activity = controller.get();
		assertEquals(LinearLayout.HORIZONTAL, rootLayout(activity).getOrientation());
		// The landscape layout loaded on rotation must have its start button wired and its home
		// picture set again.
		assertTrue(activity.findViewById(R.id.startButton).hasOnClickListeners());
		assertEquals(R.drawable.my_ip_cam_home,
				shadowOf(((ImageView) activity.findViewById(R.id.lastSnapView)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Returns the first child of the content frame, which is the root of whatever layout the
	 * activity set. CamServiceCaptureTest also uses it to read the orientation.
	 */
	static LinearLayout rootLayout(CamActivity activity) {
		return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
