/*
 * Starts or stops capture in CamActivity.instance when a broadcast carries the START_IP_CAM or
 * STOP_IP_CAM action, and sets its automaticEvent flag first for any action received.
 */
package com.taltato.myipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that allows other applications to start/stop capturing 
 * photos by sending broadcasts. 
 *
 */
public class IpCamBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CamActivity.instance.automaticEvent = true;
		if ("com.taltato.myipcam.START_IP_CAM".equals(intent.getAction())) {
			CamActivity.instance.startCapture();
		} else if ("com.taltato.myipcam.STOP_IP_CAM".equals(intent.getAction())) {
			CamActivity.instance.stopCapture();
		}
	}

}
