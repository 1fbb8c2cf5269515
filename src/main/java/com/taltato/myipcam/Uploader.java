package com.taltato.myipcam;

import android.graphics.Bitmap;
import android.location.Location;

public interface Uploader
{
	public void start() throws Exception;
	
	/**
	 * Receives the captured frame together with battery percent, location and pixel count.
	 */
	public void upload(final Bitmap bitmap, final int batteryPercent,
		final Location location, final int bitmapPixelCount);
}
