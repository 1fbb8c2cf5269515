/*
 * Posts an ongoing notification with id 1 while capture runs, and removes it when the service is
 * destroyed. CamActivity starts this service after setup succeeds and stops it when capture ends.
 * Tapping the notification brings back the existing CamActivity instead of creating a new one.
 */
package com.taltato.myipcam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

public class CaptureMarkerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started and stopped, never bound.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("!!!!!!!!!!!!!!!!!!!!! CaptureMarkerService " + new Date(), "service started");
		super.onStart(intent, startId);
		// Called on each start; the same notification id is reused, so repeated starts replace the
		// notification instead of adding another.
		showNotification();
	}
	
	@SuppressWarnings({ "deprecation" })
	private void showNotification() {
		Notification notification = new Notification(R.drawable.icon, "MyIpCam is running", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, CamActivity.class);
		// Clear-top and single-top together bring back the running activity instead of stacking a
		// new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);			
		notification.setLatestEventInfo(this, "MyIpCam is running", "Capturing and uploading images", contentIntent);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
	}		

	@Override
	public void onDestroy() {
		super.onDestroy();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
		Log.d("!!!!!!!!!!!!!!!!!!!!! CaptureMarkerService " + new Date(), "service stopped");
	}

}
