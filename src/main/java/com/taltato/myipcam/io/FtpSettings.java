/*
 * Supplies the host, credentials and target folder for FTP access.
 */
package com.taltato.myipcam.io;

public interface FtpSettings
{
	public String getHost();
	
	public String getUsername();
	
	public String getPassword();
	
	public String getFolder();
}
