/*
 * Mutable holder pairing raw image bytes with a capture time, location, luminosity value and
 * message, each read and written through a getter and setter pair that performs no checks.
 */
package com.taltato.myipcam.io;

import android.location.Location;

import java.util.Date;

public class ImageWithMetadata
{
	/**
	 * The array is stored and returned by reference, so a caller changing it changes what every
	 * other holder of this object sees.
	 */
	private byte[] imageData;
	
	private Date captureTime;
	
	private Location location;
	
	/**
	 * Reads as 0 until setLuminosity is called, while the object fields read as null.
	 */
	private int luminosity;
	
	private String message;
	
	public byte[] getImageData()
	{
		return imageData;
	}
	
	public void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
	}
	
	public Date getCaptureTime()
	{
		return captureTime;
	}
	
	public void setCaptureTime(Date captureTime)
	{
		this.captureTime = captureTime;
	}
	
	public Location getLocation()
	{
		return location;
	}
	
	public void setLocation(Location location)
	{
		this.location = location;
	}
	
	public int getLuminosity()
	{
		return luminosity;
	}
	
	public void setLuminosity(int luminosity)
	{
		this.luminosity = luminosity;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}	
}
