/*
 * Posts and removes the capturing notification, and tapping it opens CaptureActivity. Both
 * setContext and setNotificationManager must be called before showCapturing or cancelCapturing,
 * since those methods dereference the two fields.
 */
package com.taltato.myipcam.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taltato.myipcam.R;
import com.taltato.myipcam.ui.CaptureActivity;

public class NotificationHelper
{	
	/**
	 * A single shared id lets cancelCapturing remove the notification that showCapturing posted,
	 * and a repeated showCapturing replaces the earlier notification instead of adding another.
	 */
	private static final int NOTIFICATION_CAPTURING = 1;
	
	private Context context;
	
	private NotificationManager notificationManager;
	
	public void showCapturing()
	{		
		String titleText = context.getString(R.string.notification_capturing_title);
		
		Notification notification = new Notification(R.drawable.icon, titleText, System.currentTimeMillis());
				
		Intent notificationIntent = new Intent(context, CaptureActivity.class);
		// Together these flags bring an existing CaptureActivity to the top, clearing any
		// activities above it, and reuse it instead of creating a new instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		notification.setLatestEventInfo(context, titleText,
			context.getString(R.string.notification_capturing_details), contentIntent);
		
		notificationManager.notify(NOTIFICATION_CAPTURING, notification);
	}
	
	public void cancelCapturing()
	{
		notificationManager.cancel(NOTIFICATION_CAPTURING);
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setNotificationManager(NotificationManager notificationManager)
	{
		this.notificationManager = notificationManager;
	}
}
