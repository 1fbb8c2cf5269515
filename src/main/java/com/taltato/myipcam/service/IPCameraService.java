/*
 * Android Service with an ImageUploader field; onBind returns null, so clients cannot bind to it.
 */
package com.taltato.myipcam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taltato.myipcam.io.ImageUploader;

public class IPCameraService extends Service
{
	private ImageUploader uploader;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
