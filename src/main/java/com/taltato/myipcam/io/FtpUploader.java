/*
 * Implements ImageUploader and keeps the FtpSettings it is constructed with in a field.
 */
package com.taltato.myipcam.io;

public class FtpUploader implements ImageUploader
{	
	private FtpSettings settings;
	
	public FtpUploader(FtpSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public void upload(ImageWithMetadata image)
	{
	}
}
