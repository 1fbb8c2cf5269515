package com.taltato.myipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

	/** Starts the activity that the launcher's intent resolves to. */
	static ActivityController<Activity> launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.taltato.myipcam");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity((Class<Activity>) type, intent).setup();
	}

	@Test
	public void launcherOpensMainScreenNotStarted() throws Exception {
		Activity activity = launch().get();
		assertTrue(activity instanceof CamActivity);
		assertEquals(activity.getString(R.string.status_not_started),
				((TextView) activity.findViewById(R.id.statusText)).getText().toString());
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
		assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
		ImageView lastSnap = (ImageView) activity.findViewById(R.id.lastSnapView);
		assertEquals(R.drawable.my_ip_cam_home, shadowOf(lastSnap.getDrawable()).getCreatedFromResId());
	}
}
