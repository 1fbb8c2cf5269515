/*
 * Declares one method receiving an ImageWithMetadata; FtpUploader and HttpUploader implement it.
 */
package com.taltato.myipcam.io;

public interface ImageUploader
{
	public void upload(ImageWithMetadata image);
}
