/*
 * Stand-in for the camera web service that MyDroidCamUploader talks to; the real service can't be
 * reached from this machine. Written from the uploader's calls alone, on the JDK's HTTP server:
 *   GET  /{user}/register  binds the X-MDC-KEY header to the user: 200, 409 when the user is bound
 *                          to another key, 400 without a key.
 *   POST /{user}/upload    stores the JPEG body as {folder}/{user}/{n}.jpg and the X-MDC-* headers
 *                          it came with as {n}.properties: 200 for the user's own key, 409 for
 *                          another key, 404 for a user not registered.
 * It answers requests sent to it as an HTTP proxy, so the app keeps its own host name:
 *   java stubs/camservice/CamServiceStub.java <port> <folder>
 * and run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package camservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CamServiceStub implements HttpHandler {

	private final HttpServer server;
	private final File folder;
	private final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	private final AtomicInteger uploads = new AtomicInteger();

	public CamServiceStub(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// An absolute URI from a proxy client and a plain path both give "/{user}/{action}".
		String[] path = exchange.getRequestURI().getPath().split("/");
		String key = exchange.getRequestHeaders().getFirst("X-MDC-KEY");
		String method = exchange.getRequestMethod();
		int status = 404;
		if (path.length == 3 && "GET".equals(method) && "register".equals(path[2])) {
			String bound = key == null ? null : keys.putIfAbsent(path[1], key);
			status = key == null ? 400 : bound == null || bound.equals(key) ? 200 : 409;
		} else if (path.length == 3 && "POST".equals(method) && "upload".equals(path[2])) {
			String bound = keys.get(path[1]);
			status = bound == null ? 404 : !bound.equals(key) ? 409 : store(path[1], exchange);
		}
		exchange.getRequestBody().close();
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private int store(String user, HttpExchange exchange) throws IOException {
		File userFolder = new File(folder, user);
		userFolder.mkdirs();
		int n = uploads.incrementAndGet();
		Files.copy(exchange.getRequestBody(), new File(userFolder, n + ".jpg").toPath());
		Properties headers = new Properties();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			String name = header.getKey().toUpperCase(Locale.ROOT);
			if (name.startsWith("X-MDC-")) {
				headers.setProperty(name, header.getValue().get(0));
			}
		}
		OutputStream out = new FileOutputStream(new File(userFolder, n + ".properties"));
		try {
			headers.store(out, null);
		} finally {
			out.close();
		}
		return 200;
	}

	public static void main(String[] args) throws IOException {
		CamServiceStub stub = new CamServiceStub(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Camera web service stand-in on 127.0.0.1:" + stub.getPort() + ", storing in " + args[1]);
	}
}
