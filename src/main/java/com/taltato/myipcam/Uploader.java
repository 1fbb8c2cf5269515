package com.taltato.myipcam;

import android.graphics.Bitmap;
import android.location.Location;

public interface Uploader
{
	public void start() throws Exception;
	
	/**
	 * Receives the captured frame together with light level, location and compass heading.
	 */
	public void upload(final Bitmap bitmap, final int light,
		final Location location, final int heading);
}
