/*
 * Implements ImageUploader, taking one ImageWithMetadata per upload call.
 */
package com.taltato.myipcam.io;

public class HttpUploader implements ImageUploader
{
	@Override
	public void upload(ImageWithMetadata image)
	{
	}
}
