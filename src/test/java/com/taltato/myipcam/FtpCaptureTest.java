/*
 * Robolectric tests of capture with the FTP upload type. Before each test, an in-memory
 * FakeFtpServer on a free port gets a user account and the upload folder. The settings screens
 * then set the FTP type, a 5 second rate, a message with XML special characters, and the server's
 * address and login. The tests start capture and read back what the app stored: the index page,
 * the logo, the pictures named by time, and the ipcamdat.xml describing the latest one. Other
 * tests use a hand-written socket server that refuses the login or the folder, and check the
 * notification service.
 */
package com.taltato.myipcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class FtpCaptureTest {

	private static final String FOLDER = "/home/cam/pics";

	private FakeFtpServer server;

	@Before
	public void startServer() {
		server = new FakeFtpServer();
		// Port 0 picks a free port, which is read back after start for the settings.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("cam", "secret", "/home/cam"));
		FileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry(FOLDER));
		server.setFileSystem(files);
		server.start();
		// The message contains & and < so that the test can check the XML escapes them.
		Driver.set(SettingsActivity.class, "upload_type", "FTP", "upload_rate", "5", "upload_message", "Garden & <pond>");
		Driver.set(FTPSettingsActivity.class, "ftp_host", "127.0.0.1", "ftp_port", String.valueOf(server.getServerControlPort()),
				"ftp_user", "cam", "ftp_password", "secret", "ftp_folder", FOLDER);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String read(String name) throws Exception {
		// Returns null when the file doesn't exist, so waits also use it as an existence check.
		FileEntry entry = (FileEntry) server.getFileSystem().getEntry(FOLDER + "/" + name);
		if (entry == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = entry.createInputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// ISO-8859-1 maps each byte to one char, so binary files survive the trip through a
		// string, as the logo comparison needs.
		return out.toString("ISO-8859-1");
	}

	private List<?> pictures() {
		// Lists the names of the .jpg files in the folder, matched by the server's glob.
		return server.getFileSystem().listNames(FOLDER + "/*.jpg");
	}

	@Test
	public void capturesUploadsEveryRateAndStops() throws Exception {
		final CamActivity activity = Driver.launch();
		Driver.start(activity);
		assertEquals(null, Driver.dialogMessage());
		assertTrue(activity.findViewById(R.id.stopButton).isEnabled());
		assertFalse(activity.findViewById(R.id.startButton).isEnabled());
		// The index and logo are uploaded as part of starting, so they exist before any picture
		// does.
		assertTrue(read("index.html").contains("ipcamdat.xml"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable/my_ip_cam_home.png")),
				read("logo.png").getBytes("ISO-8859-1"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The xml names the picture, so once it exists and no upload is running, the picture is
		// complete.
		Driver.idleUntil(() -> read("ipcamdat.xml") != null && !activity.uploading);
		String picture = (String) pictures().get(0);
		// Names follow the capture time to the second, as year-month-day_hour-minute-second.jpg.
		assertTrue(picture, picture.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		assertTrue(read(picture).startsWith("\u00ff\u00d8"));
		String xml = read("ipcamdat.xml");
		assertTrue(xml, xml.contains("<imageFile value=\"" + picture + "\"/>"));
		assertTrue(xml, xml.contains("<delay value=\"5\"/>"));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// The xml only parses if the special characters were escaped, and the parsed text must
		// equal the original message.
		assertEquals("Garden & <pond>", document.getElementsByTagName("message").item(0).getTextContent());
		assertTrue(xml, xml.contains("state=\"0\"/>"));

		Driver.idleUntil(() -> !activity.takingPicture);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one more second, the status counts down the seconds to the next capture as a
		// single digit. Another second must lower it by one, for example from waiting (4) to
		// waiting (3).
		Matcher first = Pattern.compile("Status: waiting \\((\\d)\\)").matcher(Driver.status(activity));
		assertTrue(Driver.status(activity), first.matches());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Status: waiting (" + (Integer.parseInt(first.group(1)) - 1) + ")", Driver.status(activity));

		// Real time must pass, because two captures within the same second would get the same name
		// and the count would stay at 1.
		Thread.sleep(1000); // pictures are named by the second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Driver.idleUntil(() -> pictures().size() == 2 && !activity.takingPicture);

		activity.findViewById(R.id.stopButton).performClick();
		// After Stop, twenty more seconds of looper time and a real pause must add no third
		// picture, which shows that the pending capture was cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(activity.getString(R.string.status_not_started), Driver.status(activity));
		assertTrue(activity.findViewById(R.id.startButton).isEnabled());
		assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		Thread.sleep(500);
		assertEquals(2, pictures().size());
	}

	@Test
	public void keepsIndexAndSkipsPictureInTheDark() throws Exception {
		// With upload_index on, the app leaves the index page alone but still uploads the logo.
		// With stop_if_dark on, the picture taken here is skipped, so the xml names none.
		Driver.set(SettingsActivity.class, "upload_index", "true", "stop_if_dark", "true");
		final CamActivity activity = Driver.launch();
		Driver.start(activity);
		assertNotNull(read("logo.png"));
		assertNull(read("index.html"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Driver.idleUntil(() -> read("ipcamdat.xml") != null && !activity.takingPicture);
		assertTrue(pictures().isEmpty());
		assertTrue(read("ipcamdat.xml").contains("<imageFile value=\"N/A\"/>"));
	}

	@Test
	public void emptyFtpSettingsShowStartError() throws Exception {
		// Only the password is cleared, while host and user stay set, and that is enough to give
		// the settings error.
		Driver.set(FTPSettingsActivity.class, "ftp_password", "");
		CamActivity activity = Driver.launch();
		Driver.start(activity);
		assertEquals("Custom FTP settings (server, user and password) are not configured in settings.", Driver.dialogMessage());
		assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
	}

	/** Plays an FTP server that refuses the given command, and tells whether the client then hangs up. */
	private static boolean hangsUpAfterRefusing(ServerSocket socket, String refused) throws Exception {
		// Serves one connection. The five second read timeout treats a client that keeps the line
		// open as not hanging up.
		try (Socket connection = socket.accept()) {
			connection.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "US-ASCII"));
			OutputStream out = connection.getOutputStream();
			out.write("220 ready\r\n".getBytes("US-ASCII"));
			for (String line; (line = in.readLine()) != null;) {
				String command = line.split(" ")[0];
				// Replies 550 to the refused command and 331 to USER so the client sends PASS.
				// Anything else gets 230, so a refused PASS stops the login and a refused CWD
				// comes after a successful login.
				String reply = command.equals(refused) ? "550 refused" : command.equals("USER") ? "331 password" : "230 done";
				out.write((reply + "\r\n").getBytes("US-ASCII"));
			}
			// readLine returned null, meaning the client closed the connection.
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	@Test
	public void refusedLoginOrFolderGiveStartErrorAndHangUp() throws Exception {
		// One listening socket serves both attempts, each on a new connection. Host and login keep
		// the values set in startServer.
		try (ServerSocket socket = new ServerSocket(0)) {
			Driver.set(FTPSettingsActivity.class, "ftp_port", String.valueOf(socket.getLocalPort()));
			Driver.launch().findViewById(R.id.startButton).performClick();
			// The refusal is served on this thread while the app's start runs on its own threads,
			// so the dialog is awaited only after the connection closes.
			assertTrue(hangsUpAfterRefusing(socket, "PASS"));
			Driver.idleUntil(() -> Driver.dialogMessage() != null);
			assertEquals("Could not log in to FTP with specified user and password", Driver.dialogMessage());

			Driver.launch().findViewById(R.id.startButton).performClick();
			// With the login accepted, refusing CWD gives the folder error naming the configured
			// path.
			assertTrue(hangsUpAfterRefusing(socket, "CWD"));
			Driver.idleUntil(() -> Driver.dialogMessage() != null);
			assertEquals("Could not access FTP directory to '" + FOLDER + "'.", Driver.dialogMessage());
		}
	}

	@Test
	public void capturingShowsNotificationUntilStop() throws Exception {
		CamActivity activity = Driver.launch();
		Driver.start(activity);
		Application app = RuntimeEnvironment.getApplication();
		// Start's last step started CaptureMarkerService. Robolectric only records service starts,
		// so the service is built and run here with that intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CaptureMarkerService.class.getName(), started.getComponent().getClassName());
		ServiceController<CaptureMarkerService> service = Robolectric.buildService(CaptureMarkerService.class, started).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts notification id 1, whose tap target is CamActivity.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals(CamActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		activity.findViewById(R.id.stopButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Stop asks for the service to be stopped, and destroying it removes the notification.
		assertEquals(CaptureMarkerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
