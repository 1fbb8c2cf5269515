/*
 * Builds an Apache HttpClient whose pooled connection manager registers only the "http" scheme, so
 * it has no socket factory for https. Proxy and other settings are read from JVM system
 * properties.
 */
package com.taltato.myipcam;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the HTTP client that an uploader keeps for its requests.
 */
public class HttpClientFactory {

	/**
	 * The client speaks plain HTTP only, and takes the JVM's proxy settings (http.proxyHost,
	 * http.proxyPort).
	 */
	public static HttpClient create() {
		// useSystemProperties is what lets a test reroute requests by setting http.proxyHost and
		// http.proxyPort. Because a connection manager is supplied, its registry alone decides
		// which schemes connect.
		return HttpClientBuilder.create()
				.useSystemProperties()
				.setConnectionManager(new PoolingHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory> create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.build()))
				.build();
	}

}
