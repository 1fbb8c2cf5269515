/*
 * Uploads a camera photo and a small XML status file to a user-configured FTP server, and on start
 * publishes a viewer page and logo to the same folder. getConnection opens, authenticates and
 * positions every session, and upload and start each run their own short session over it. The
 * viewer page polls ipcamdat.xml and shows whatever image file it names. Because of this, upload
 * always rewrites the XML, even in rounds where it skips the photo. The only state kept between
 * rounds is the last image name.
 */
package com.taltato.myipcam;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Uploader which uploads photos to a user-specified FTP server.
 *
 */
public class FTPUploader implements Uploader {

	/**
	 * Settings are read again on every call, so preference changes apply to the next upload
	 * without rebuilding this object.
	 */
	private SharedPreferences preferences;
	/**
	 * Name of the last JPEG stored on the server. It is "N/A" until one upload succeeds, and the
	 * XML reuses it in rounds where no new image is stored.
	 */
	private String lastFile = "N/A";
	/**
	 * Template for ipcamdat.xml. Each placeholder appears exactly once, which is why upload can
	 * fill them with replaceFirst.
	 */
	private static final String ipcamData = 
		"<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n" +
		"<myipcam>\r\n" +
		"	<imageFile value=\"IMAGE_FILE\"/>\r\n" +
		"	<light val=\"LIGHT_VAL\"/>\r\n" +
		"	<location lat=\"LAT_VAL\" long=\"LONG_VAL\" state=\"LOCATION_STATE\"/>\r\n" + // state can be 2:valid, 1: Se determina, 0: Disabled
		"	<heading deg=\"HEADING_VAL\" state=\"HEADING_STATE\"/>\r\n" +
		"	<delay value=\"DELAY_VAL\"/>\r\n" +
		"	<message>MESSAGE_VAL</message>\r\n" +
		"</myipcam>";
	/**
	 * Viewer page stored as index.html. It fetches ipcamdat.xml with a changing t parameter so the
	 * browser never serves a cached copy. It swaps the image only after it has loaded, and polls
	 * again after delay*500 ms, so an upload_rate of 10 gives a 5000 ms poll. The bytes use the
	 * platform default charset.
	 */
	private static final byte[] indexHtml = 
		("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\r\n" + 
		"	\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n" + 
		"<html>\r\n" + 
		"<head>\r\n" + 
		"<style type=\"text/css\">\r\n" + 
		"\r\n" + 
		"div.rounded-box {\r\n" + 
		"    position:relative;\r\n" + 
		"    background-color: #9BD1FA;\r\n" + 
		"    margin: 3px;\r\n" + 
		"	padding: 0 15px;\r\n" + 
		"}\r\n" + 
		"div.top-left-corner, div.bottom-left-corner, div.top-right-corner, div.bottom-right-corner\r\n" + 
		"{position:absolute; width:20px; height:20px; background-color:#FFF; overflow:hidden;}\r\n" + 
		"div.top-left-inside, div.bottom-left-inside, div.top-right-inside, div.bottom-right-inside {position:relative; font-size:150px; font-family:arial; color:#9BD1FA; line-height: 40px;}\r\n" + 
		"\r\n" + 
		"div.top-left-corner { top:0px; left:0px; }\r\n" + 
		"div.bottom-left-corner {bottom:0px; left:0px;}\r\n" + 
		"div.top-right-corner {top:0px; right:0px;}\r\n" + 
		"div.bottom-right-corner {bottom: 0px; right:0px;}\r\n" + 
		"\r\n" + 
		"div.top-left-inside {left:-8px;}\r\n" + 
		"div.bottom-left-inside {left:-8px; top:-17px;}\r\n" + 
		"div.top-right-inside {left:-25px;}\r\n" + 
		"div.bottom-right-inside {left:-25px; top:-17px;}\r\n" + 
		"\r\n" + 
		"div.box-contents {\r\n" + 
		"	position: relative; padding: 8px; color:#000;\r\n" + 
		"}\r\n" + 
		"\r\n" + 
		"</style>\r\n" + 
		"\r\n" + 
		"<script type=\"text/javascript\" language=\"JavaScript\">\r\n" + 
		"\r\n" + 
		"	newImage = new Image(); \r\n" + 
		"	vfrDelay = 5000;\r\n" + 
		"	\r\n" + 
		"	function start() {\r\n" + 
		"		newImage.onload = ImageLoaded;\r\n" + 
		"		LoadNewImage();\r\n" + 
		"	}\r\n" + 
		"	\r\n" + 
		"	function ImageLoaded() {\r\n" + 
		"		document.images.webcam.src = newImage.src;\r\n" + 
		"	}\r\n" + 
		"	\r\n" + 
		"	function LoadNewImage() { \r\n" + 
		"\r\n" + 
		"		if (window.XMLHttpRequest) {\r\n" + 
		"			xmlhttp=new XMLHttpRequest();\r\n" + 
		"		} else {\r\n" + 
		"			xmlhttp=new ActiveXObject(\"Microsoft.XMLHTTP\");\r\n" + 
		"		}\r\n" + 
		"		xmlhttp.onreadystatechange=function() {\r\n" + 
		"			if (xmlhttp.readyState==4 && xmlhttp.status==200) {\r\n" + 
		"				var xmlDoc=xmlhttp.responseXML.documentElement;\r\n" + 
		"				newImage.src = xmlDoc.getElementsByTagName(\"imageFile\")[0].getAttribute(\"value\");\r\n" + 
		"				vfrDelay = xmlDoc.getElementsByTagName(\"delay\")[0].getAttribute(\"value\")*500;\r\n" + 
		"				\r\n" + 
		"				var locationVal = xmlDoc.getElementsByTagName(\"location\")[0];\r\n" + 
		"				var locationSpan = document.getElementById(\"location\");\r\n" + 
		"				if (\"0\" == locationVal.getAttribute(\"state\")) {\r\n" + 
		"					locationSpan.innerHTML = \"Disabled\";\r\n" + 
		"				} else if (\"1\" == locationVal.getAttribute(\"state\")) {\r\n" + 
		"					locationSpan.innerHTML = \"Se determina\";\r\n" + 
		"				} else {\r\n" + 
		"					var loc = locationVal.getAttribute(\"lat\") + \", \" + locationVal.getAttribute(\"long\");\r\n" + 
		"					locationSpan.innerHTML = '<a href=\"http://maps.google.com/maps?q=' + loc + '\">' + loc + '</a>';\r\n" + 
		"				}\r\n" + 
		"				\r\n" + 
		"				var headingVal = xmlDoc.getElementsByTagName(\"heading\")[0];\r\n" + 
		"				var headingSpan = document.getElementById(\"heading\");\r\n" + 
		"				if (\"0\" == headingVal.getAttribute(\"state\")) {\r\n" + 
		"					headingSpan.innerHTML = \"Disabled\";\r\n" + 
		"				} else {\r\n" + 
		"					headingSpan.innerHTML = headingVal.getAttribute(\"deg\") + \" grade\";\r\n" + 
		"				}\r\n" + 
		"				\r\n" + 
		"				var messageVal = xmlDoc.getElementsByTagName(\"message\")[0];\r\n" + 
		"				var messageSpan = document.getElementById(\"message\");\r\n" + 
		"				messageSpan.innerHTML = messageVal.childNodes[0].nodeValue;\r\n" + 
		"			}\r\n" + 
		"		}\r\n" + 
		" \r\n" + 
		"		xmlhttp.open(\"GET\",\"ipcamdat.xml?t=\"+new Date().getTime(),true);\r\n" + 
		"		xmlhttp.send();\r\n" + 
		"		\r\n" + 
		"		window.setTimeout(\"LoadNewImage()\", vfrDelay);\r\n" + 
		"	}\r\n" + 
		"	\r\n" + 
		"</script> \r\n" + 
		"</head>\r\n" + 
		"\r\n" + 
		"<body style=\"text-align:center\" onload=\"start();\">\r\n" + 
		"\r\n" + 
		"<table><tr><td style=\"width:50%\"></td>\r\n" + 
		"<td>\r\n" + 
		"<div class=\"rounded-box\">\r\n" + 
		"    <div class=\"top-left-corner\"><div class=\"top-left-inside\">&bull;</div></div>\r\n" + 
		"    <div class=\"bottom-left-corner\"><div class=\"bottom-left-inside\">&bull;</div></div>\r\n" + 
		"    <div class=\"top-right-corner\"><div class=\"top-right-inside\">&bull;</div></div>\r\n" + 
		"    <div class=\"bottom-right-corner\"><div class=\"bottom-right-inside\">&bull;</div></div>\r\n" + 
		"    <div class=\"box-contents\">\r\n" + 
		"          <a href=\"http://www.mydroidcam.com/\" target=\"about:blank\">MyIPCam</a><br/><br/>\r\n" + 
		"          <img style=\"border:2px solid #E6E5E5\" src=\"logo.png\" name=\"webcam\"/><br/>\r\n" + 
		"          <H3>Description: <span id=\"message\">N/A</span></span></H3>\r\n" + 
		"          <H3>Location: <span id=\"location\">N/A</span>&nbsp;&nbsp;&nbsp;Orientation: <span id=\"heading\">N/A</span></H3>\r\n" + 
		"    </div>\r\n" + 
		"</div>\r\n" + 
		"\r\n" + 
		"</td>\r\n" + 
		"<td style=\"width:50%\"></td></tr>\r\n" + 
		"</body>\r\n" + 
		"</html>").getBytes();
	
	/**
	 * Timestamp names such as yyyy-MM-dd_HH-mm-ss.jpg sort in time order but only resolve to the
	 * second, so two uploads in one second get the same name.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	public FTPUploader(SharedPreferences sharedPreferences) {
		preferences = sharedPreferences;
	}
	
	/**
	 * Stores the JPEG (unless skipped for darkness) and then rewrites the XML. Every failure is
	 * logged and swallowed, so a failed round never throws to the caller.
	 */
	@Override
	public void upload(Bitmap bitmap, int light, Location location, int heading) {
		FTPClient client = null;

		try {
			client = getConnection();
			String filename = null;
			
			// When stop_if_dark is on and light is 0 or less, no image is sent and filename stays
			// null, so the XML keeps pointing at lastFile.
			if (!preferences.getBoolean("stop_if_dark", false) || light > 0) {
				filename = sdf.format(new Date()) + ".jpg";
				// storeFileStream opens the data connection. The stream must be closed and
				// completePendingCommand called before the control connection accepts another
				// command, such as the XML store below.
				OutputStream out = client.storeFileStream(filename);

				// JPEG quality is 90 when hi_quality is set and 50 otherwise.
				bitmap.compress(
						Bitmap.CompressFormat.JPEG, 
						preferences.getBoolean("hi_quality", false) ? 90 : 50, 
						out);
				out.close();
				client.completePendingCommand();
			}
			
			boolean hasHeading = preferences.getBoolean("upload_heading", false);
			boolean hasLocation = preferences.getBoolean("upload_location", false);
			// A non-numeric upload_rate throws here, and the catch below means no XML is written
			// in that round.
			int delayValue = Integer.parseInt(preferences.getString("upload_rate", "10"));
			
			// The message is HTML-encoded so the XML stays well-formed, then quoted because
			// replaceFirst treats $ and \ in a replacement string specially. The other values are
			// digits or generated names.
			String xml = ipcamData
			.replaceFirst("IMAGE_FILE", filename == null ? lastFile : filename)
			.replaceFirst("LOCATION_STATE", hasLocation ? (location == null ? "1" : "2") : "0")
			.replaceFirst("HEADING_STATE", hasHeading ? "1" : "0")
			.replaceFirst("DELAY_VAL", String.valueOf(delayValue))
			.replaceFirst("MESSAGE_VAL", Matcher.quoteReplacement(TextUtils.htmlEncode(preferences.getString("upload_message", ""))))
			.replaceFirst("LIGHT_VAL", String.valueOf(light));
			if (hasHeading) {
				xml = xml.replaceFirst("HEADING_VAL", String.valueOf(heading));
			}
			if (location != null) {
				xml = xml.replaceFirst("LONG_VAL", String.valueOf(location.getLongitude()))
						.replaceFirst("LAT_VAL", String.valueOf(location.getLatitude()));
			}
			// The XML goes up only after the image transfer has completed, so it never names a
			// file that has not finished uploading.
			client.storeFile("ipcamdat.xml", new ByteArrayInputStream(xml.getBytes()));
			// keep the last uploaded image when this round skipped the upload
			if (filename != null) {
				lastFile = filename;
			}
		} catch (Exception e) {
			Log.d("upload", "", e);
		} finally {
			// Logout and disconnect errors are ignored so that cleanup can never raise an error
			// from upload.
			try {
				client.logout();
				client.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a logged-in client in binary passive mode inside ftp_folder, or throws. On the login
	 * and folder failures it disconnects before throwing.
	 */
	private FTPClient getConnection() throws Exception {
		FTPClient client = new FTPClient();
		
		// Connect timeout is 50 s, and 5 s is the default applied to sockets opened later.
		client.setConnectTimeout(50000);
		client.setDefaultTimeout(5000);
		
		// Host, user and password must all be non-empty. This is checked before any network use.
		if ("".equals(preferences.getString("ftp_host", ""))
				|| "".equals(preferences.getString("ftp_user", ""))
				|| "".equals(preferences.getString("ftp_password", ""))) {
			throw new Exception("Custom FTP settings (server, user and password) are not configured in settings.");
		}
		
		// The port comes from ftp_port as text, defaulting to 21. A non-numeric value throws
		// NumberFormatException.
		client.connect(preferences.getString("ftp_host", ""),
				Integer.parseInt(preferences.getString("ftp_port", "21")));
		if (!client.login(preferences.getString("ftp_user", ""),
				preferences.getString("ftp_password", ""))) {
			client.disconnect();
			throw new Exception("Could not log in to FTP with specified user and password");
		}
		
		// Socket and data timeouts are set after login because setSoTimeout acts on the socket
		// that connect has already opened.
		client.setSoTimeout(5000);
		client.setDataTimeout(5000);

		String folder = preferences.getString("ftp_folder", "");
		// An empty ftp_folder keeps the login directory. Otherwise the folder must already exist,
		// since nothing here creates it.
		if (!"".equals(folder) && !client.changeWorkingDirectory(folder)) {
			client.disconnect();
			throw new Exception("Could not access FTP directory to '" + folder + "'.");
		}

		// Binary mode keeps JPEG and PNG bytes from being altered by ASCII line-ending conversion.
		client.setFileType(FTPClient.BINARY_FILE_TYPE);
		// In passive mode the client opens each data connection itself.
		client.enterLocalPassiveMode();

		return client;
	}
	
	/**
	 * See documentation of {@link Uploader#start()}.
	 * 
	 * This uploads the index.html page (unless the upload_index preference is set)
	 * and the logo.png image from the application resources to the FTP folder.
	 */
	@Override
	public void start() throws Exception {
		// Unlike upload, failures here propagate to the caller.
		FTPClient client = getConnection();
		InputStream in = null;
		try {
			// When upload_index is true, the && short-circuits and index.html is left untouched.
			if (!preferences.getBoolean("upload_index", false)
					&& !client.storeFile("index.html", new ByteArrayInputStream(indexHtml))) {
				throw new Exception("Could not create 'index.html' on FTP");
			}
			
			in = getClass().getClassLoader()
				.getResourceAsStream("res/drawable/my_ip_cam_home.png");
			if (!client.storeFile("logo.png", in)) {
				throw new Exception("Could not create 'logo.png' on FTP");
			}
			
			// Logout runs only on success, while disconnect and closing the stream always run.
			client.logout();
		} finally {
			if (in != null) {
				in.close();
			}
			client.disconnect();
		}
	}

}
