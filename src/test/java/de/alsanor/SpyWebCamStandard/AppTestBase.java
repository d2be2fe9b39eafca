/*
 * Tests built on this write their preferences before the activity is created, because init reads
 * them only once. They then drive the app in two ways: synthetic NV21 frames pushed through the
 * camera's preview callback, and raw HTTP/1.0 requests over loopback sockets whose whole response
 * is read back. The web server is stopped after each test so the next one can bind the same port.
 */
package de.alsanor.SpyWebCamStandard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its host does, with the web server on a test port, and talks to it over loopback. */
public abstract class AppTestBase {
	/**
	 * It lies inside 4000 to 9999, so init keeps it instead of falling back to 8080.
	 */
	static final int PORT = 8765;
	SpyWebCam activity;
	CameraPreviewSurface surface;

	/** Preferences set before the start, as a user would in Settings. */
	void setPreferences() {
	}

	@Before
	public void startApp() throws Exception {
		PreferencesActivity.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("port_number", "" + PORT).commit();
		// Runs after the port is written and before the activity is built, so subclass preferences
		// are in place when init reads them.
		setPreferences();
		activity = Robolectric.buildActivity(SpyWebCam.class).setup().get();
		surface = activity.cameraView;
		// Called by hand to start the preview and set running, which the tests check.
		surface.surfaceCreated(surface.getHolder());
	}

	@After
	public void stopApp() {
		surface.stopWebServer();
	}

	/** A uniform grey NV21 preview frame of the camera's preview size, handed to the app. */
	void deliverFrame(int luma) {
		android.hardware.Camera.Size size = surface.camera.getParameters().getPreviewSize();
		// NV21 size is a full luma plane plus half as much chroma; 128 is zero chroma, so every
		// pixel decodes to grey of the given luma.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) luma);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		shadowOf(surface.camera).invokePreviewCallback(frame);
		// Runs whatever the frame handling posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String[] archive() {
		// All three storage fields hold the same directory, so this lists every archive file.
		String[] names = new File(surface.getWebserverOptions().indexTemplate).list();
		Arrays.sort(names);
		return names;
	}

	String get(String path) throws Exception {
		return request("GET " + path + " HTTP/1.0\r\n\r\n");
	}

	String request(String request) throws Exception {
		return new String(send(request), StandardCharsets.ISO_8859_1);
	}

	/** The whole response, header included; retries while the server is starting. */
	byte[] send(String request) throws Exception {
		// Up to 52 connection attempts are made, 100 ms apart (about five seconds), before the
		// ConnectException is passed on.
		for (int attempt = 0;; attempt++) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				OutputStream out = socket.getOutputStream();
				out.write(request.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				InputStream in = socket.getInputStream();
				// Reads to the end of the stream, so it returns only when the server closes the
				// connection.
				return in.readAllBytes();
			} catch (ConnectException e) {
				if (attempt > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static byte[] body(byte[] response) throws IOException {
		String text = new String(response, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the char index of the blank line is also its
		// byte index; without a blank line, indexOf gives -1 and the body starts at byte 3.
		int start = text.indexOf("\r\n\r\n") + 4;
		return Arrays.copyOfRange(response, start, response.length);
	}
}
