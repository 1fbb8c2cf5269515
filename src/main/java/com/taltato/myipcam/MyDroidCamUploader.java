/*
 * Sends photos over HTTP to a fixed host. Each request is addressed to /{user}/… and carries X-MDC
 * headers that include a persistent random device key. start checks the settings and registers the
 * user, then upload posts JPEG bodies. Only the status codes are examined, because every response
 * body is consumed immediately so connections can be reused.
 */
package com.taltato.myipcam;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Uploader which uploads photos to MyDroidCam.com servers
 * <p>
 * Each instance has its unique KEY (64-bit random value encoded as Hex String),
 * which is generated on first use and stored as an application preference, so
 * it's persisted throughout multiple app restarts.
 * <p>
 * Registration of users (HTTP GET /{mdc-user}/register) is tried on
 * {@link #start()}. If the user is already registered to another device,
 * an exception is thrown.
 * <p>
 * Image uploading (HTTP POST /{mdc-user}/upload) throws an exception when the
 * server does not answer with code 200. Images bigger than 100kb are not uploaded.
 * 
 * 
 */
public class MyDroidCamUploader implements Uploader {

	/**
	 * Request URIs are relative paths, and this host, on plain HTTP port 80, is passed to every
	 * execute call.
	 */
	private static final HttpHost host = new HttpHost("mydroidcam.com", 80);
	/**
	 * Initial capacity of the JPEG buffer. It grows past this when needed, and the upload limit is
	 * checked separately against MAX_IMAGE_SIZE.
	 */
	private static final int IMAGE_BUFFER_SIZE = 50 * 1024;
	private static final int MAX_IMAGE_SIZE = 100 * 1024;

	private SharedPreferences preferences;
	/**
	 * One client is shared by all requests from this uploader.
	 */
	private HttpClient client;

	/**
	 * Creates an uploader instance which uses the shared preferences passed to
	 * retrieve user's configured MyDroidCam.com account and to store its key.
	 * <p>
	 * <b>Note</b> shared preferences passed will be later modified by this
	 * uploader to add the key.
	 * 
	 * @param sharedPreferences
	 */
	public MyDroidCamUploader(SharedPreferences sharedPreferences) {
		preferences = sharedPreferences;
		client = HttpClientFactory.create();
	}

	/**
	 * Checks the configuration and tries to register MDC user with device key,
	 * expecting code 200, OK. On any failure, an exception is thrown, as
	 * successful registration is required for continuation.
	 * 
	 * @throws Exception
	 */
	@Override
	public void start() throws Exception {
		// The settings are validated before any network call. The device key is created lazily,
		// the first time setHeaders needs it.
		checkConfiguration();

		String requestId = getRequestId();
		HttpResponse response = register(requestId);

		checkServerResponse(requestId, response.getStatusLine().getStatusCode());
	}

	private void checkConfiguration() {
		if (getUser().length() == 0) {
			throw new RuntimeException("MyDroidCam.com user name is not configured in settings");
		}
		// Uses the same upload_rate key and "60" default as the X-MDC-DELAY header. A non-numeric
		// value throws NumberFormatException.
		if (Integer.parseInt(preferences.getString("upload_rate", "60")) < 30) {
			// MDC requires the PRO account for less than 30 seconds upload rates.
			throw new RuntimeException("Upload delay must be at least 30 seconds for free MyDroidCam.com account");
		}
	}

	/**
	 * 409 means conflict, 400 or 404 means an unknown request, and any other non-200 code is a
	 * generic error. That last message carries the request ID, not the status code.
	 */
	private void checkServerResponse(String requestId, int statusCode) {
		if (statusCode == 409) {
			throw new RuntimeException("User '" + getUser() + "' is registered to a different device");
		} else if (statusCode == 404 || statusCode == 400) {
			throw new RuntimeException("Unrecognized request, you might need to update MyIpCam");
		} else if (statusCode != 200) {
			throw new RuntimeException("Error registering user (code: " + requestId + ")");
		}
	}

	private HttpResponse register(String requestId) throws IOException, ClientProtocolException {
		HttpGet register = new HttpGet(getUserPath() + "/register");
		setHeaders(register, requestId);
		return executeAndConsumeRequest(register);
	}

	/**
	 * Sends latitude, longitude and orientation in the form of HTTP headers and
	 * the JPEG image in the body (see {@link #postImage}).
	 * <p>
	 * Images bigger than {@link #MAX_IMAGE_SIZE} are not uploaded. If the image
	 * fails to upload, an exception is thrown.
	 * <p>
	 * A new requestId is sent in the headers of each image.
	 */
	@Override
	public void upload(Bitmap bitmap, int light, Location location, int orientation) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(IMAGE_BUFFER_SIZE);
		// Quality is fixed at 70, whatever hi_quality says.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		// A JPEG of 120 KB (above 102,400 bytes) is silently skipped, with no request and no
		// exception.
		if (out.size() <= MAX_IMAGE_SIZE) {
			String requestId = getRequestId();
			HttpResponse response = postImage(out, location, orientation, requestId);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException("Image upload failed (code " + requestId + ")");
			}
		}
	}

	/**
	 * Gets the key to be used by this app instance to uniquely identify itself.
	 * If there is no key for this instance, it creates a new one.
	 * 
	 * @return 16-character hexadecimal String key
	 */
	private String getKey() {
		// The key is created at most once per preference store. commit writes it synchronously, so
		// later requests send the same value.
		String key = preferences.getString("mydroidcam_key", null);
		if (key == null) {
			key = createKey();
			preferences.edit().putString("mydroidcam_key", key).commit();
		}
		return key;
	}

	/**
	 * Creates a request ID from the seconds elapsed since 2010-01-01 UTC.
	 * 
	 * @return base-36 timestamp-encoded string
	 */
	private String getRequestId() {
		// The result is whole seconds since the fixed offset, in base 36 and uppercased. For
		// example, 1,000,000 seconds becomes "LFLS".
		return Long.toString((System.currentTimeMillis() - 1262304000000L) / 1000, 36).toUpperCase();
	}

	/**
	 * Returns a 16-character String with a 64-bit random value.
	 */
	private String createKey() {
		// %016X zero-pads to 16 hex digits and prints negative values in two's complement, so -1
		// becomes FFFFFFFFFFFFFFFF.
		return String.format("%016X", new SecureRandom().nextLong());
	}

	/**
	 * Posts byte array as-is (JPEG) as HTTP entity (body) in the request.
	 * @param os 
	 * @param location 
	 * @param orientation 
	 */
	private HttpResponse postImage(ByteArrayOutputStream os, Location location, int orientation, String requestId) {
		HttpPost post = new HttpPost(getUserPath() + "/upload");
		setHeaders(post, requestId, location, orientation);
		post.setEntity(new ByteArrayEntity(os.toByteArray()));
		return executeAndConsumeRequest(post);
	}

	private HttpResponse executeAndConsumeRequest(HttpRequest request) {
		try {
			// The entity is consumed before returning, so callers can use only the status line.
			// Checked exceptions are rethrown unchecked.
			HttpResponse response = client.execute(host, request);
			safeConsumeResponse(response);
			return response;
		} catch (ClientProtocolException cpe) {
			throw new RuntimeException(cpe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Makes sure that response content is consumed so the connection can be
	 * reused.
	 * 
	 * @param response
	 *            the response which content should be consumed.
	 */
	private void safeConsumeResponse(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (Exception e) {
				// A failure to consume the body is only logged, and the response is still
				// returned.
				Log.d("MyIpCam", "Could not consume response", e);
			}
		}
	}

	private void setHeaders(HttpRequest request, String requestId, Location location, int orientation) {
		setHeaders(request, requestId);
		// Coordinates are sent only when the preference is on and a fix exists.
		if (preferences.getBoolean("upload_location", false) && location != null) {
			request.setHeader("X-MDC-LONGITUDE", Double.toString(location.getLongitude()));
			request.setHeader("X-MDC-LATTITUDE", Double.toString(location.getLatitude()));
		}
		if (preferences.getBoolean("upload_heading", false)) {
			request.setHeader("X-MDC-ORIENTATION", Integer.toString(orientation));
		}
		String description = preferences.getString("upload_message", "");
		// An empty description is omitted. Any other value is sent unencoded as a header.
		if (!"".equals(description)) {
			request.setHeader("X-MDC-DESCRIPTION", description);
		}
	}

	private void setHeaders(HttpRequest request, String requestId) {
		request.setHeader("X-MDC-KEY", getKey());
		request.setHeader("X-MDC-REQUEST-ID", requestId);
		// The delay is passed on as the raw preference string.
		request.setHeader("X-MDC-DELAY", preferences.getString("upload_rate", "60"));
		request.setHeader("X-MDC-APP", "myipc-17");
	}

	private String getUserPath() {
		// With an empty user this is "/", which start rejects through checkConfiguration.
		return "/" + getUser();
	}

	private String getUser() {
		return preferences.getString("mydroidcam_user", "");
	}

}
