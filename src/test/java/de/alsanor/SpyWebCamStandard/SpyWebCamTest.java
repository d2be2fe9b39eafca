/*
 * Checks the app as a user meets it. After start it checks the title, the address, the start
 * dialog, the wake lock and the battery receiver. It also covers the menu, the port rule in the
 * settings screen, the served picture with its info, recording into the archive, the /cmd
 * commands, and the stop after 100 minutes of running.
 */
package de.alsanor.SpyWebCamStandard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;
import de.alsanor.SpyWebCamStandard.server.ServerSettings;

import java.net.ConnectException;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SpyWebCamTest extends AppTestBase {

	@Test
	public void startShowsTitleAddressAndDialogAndServes() throws Exception {
		String url = surface.getWebserverOptions().getUrl();
		// The address ends with the configured port, so init kept it.
		assertTrue(url.endsWith(":" + PORT));
		assertTrue(((TextView) activity.findViewById(R.id.TextView01)).getText().toString().endsWith("Standard 1.0"));
		assertEquals(url, ((TextView) activity.findViewById(R.id.TextView02)).getText().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(url));
		// A wake lock is held and a battery-change receiver is registered from start.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(surface.isRunning());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertTrue(get("/").contains("/pic_s.jpg"));
	}

	@Test
	public void menuShowsAddressAndOpensSettings() {
		// Reset, so only the dialog opened from the menu item counts, not the start dialog.
		ShadowAlertDialog.reset();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.ip_address));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsTakeOnlyPortsFrom4000To9999() {
		PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
		Preference port = settings.getPreferenceScreen().findPreference("port_number");
		Preference.OnPreferenceChangeListener rule = port.getOnPreferenceChangeListener();
		// The rule refuses ports below 4000, ports above 9999 and non-numbers; an accepted value
		// also shows in the preference title.
		assertFalse(rule.onPreferenceChange(port, "3999"));
		assertFalse(rule.onPreferenceChange(port, "10000"));
		assertFalse(rule.onPreferenceChange(port, "port"));
		assertTrue(rule.onPreferenceChange(port, "4000"));
		assertEquals("Port number [4000]", port.getTitle().toString());
	}

	@Test
	public void pictureIsServedWithTimeAndChange() throws Exception {
		get("/cmd?f=0");
		// frameDelay 0 makes both frames pictures, and a luma of 60 followed by 200 gives a change
		// above 50 %.
		deliverFrame(60);
		deliverFrame(200);
		byte[] jpeg = body(send("GET /pic_s.jpg HTTP/1.0\r\n\r\n"));
		// A JPEG starts with the bytes FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertTrue(body(send("GET /pic_md2.jpg HTTP/1.0\r\n\r\n")).length > 0);
		String info = get("/cmd?imageInfo");
		assertTrue(info, info.matches("(?s).*Image creation date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
		assertTrue(surface.getChangePercentage() > 50);
		// The info text rounds the change to two decimals the same way as the e-mail.
		assertTrue(info.contains("Image change ratio: " + (float) Math.round(surface.getChangePercentage() * 100) / 100 + " %"));
	}

	@Test
	public void recordsWhileKeepingAndOnMotionOnly() throws Exception {
		get("/cmd?f=0");
		// The first frame alone saves nothing while keeping and motion recording are both off.
		deliverFrame(60);
		assertEquals(0, archive().length);

		get("/cmd?kp=true");
		// Switching kp on saves the current picture at once, as three files.
		String[] names = archive();
		assertEquals(3, names.length);
		String name = names[0].replace(".jpg", "");
		// Names hold the picture time to the second, and sorting puts the full, _s and _xs files
		// in that order.
		assertTrue(name.matches("pic_\\d{4}(_\\d\\d){5}"));
		assertArrayEquals(new String[] { name + ".jpg", name + "_s.jpg", name + "_xs.jpg" }, names);
		// The served full file is exactly the frame's full JPEG.
		assertArrayEquals(surface.frameData.fullJpeg, body(send("GET /" + name + ".jpg HTTP/1.0\r\n\r\n")));

		get("/cmd?kp=false");
		get("/cmd?da=1");
		// With keeping off, da=1 has emptied the archive.
		assertEquals(0, archive().length);
		get("/cmd?mdkp=true");
		get("/cmd?mdt=5.0");
		// This frame has the same brightness as the previous one, so the change stays below the
		// 5.0 threshold and nothing is recorded; the brighter frame after it exceeds the threshold
		// and is saved.
		deliverFrame(60);
		assertEquals(0, archive().length);
		deliverFrame(200);
		assertEquals(3, archive().length);
	}

	@Test
	public void commandsChangeTheSettings() throws Exception {
		ServerSettings settings = surface.getWebserverOptions();
		assertTrue(get("/cmd?f=5").contains("selected = 'selected' value='5'"));
		assertEquals(5, settings.frameDelay);
		assertTrue(get("/cmd?mdt=2.5").contains("selected = 'selected' value='2.5'"));
		assertEquals(2.5f, settings.zoomFactor, 0);
		assertTrue(get("/cmd?kp=true").contains("name=\"kp\" checked='checked'"));
		assertTrue(get("/cmd?mdkp=true").contains("name=\"mdkp\" checked='checked'"));

		get("/cmd?f=-1");
		// frameDelay -1 stops picture taking, so in this fresh app the frame leaves fullJpeg null.
		deliverFrame(60);
		assertNull(surface.frameData.fullJpeg);

		assertTrue(get("/cmd?shutdownApp=1").contains("shutting down"));
		// The finish posted by finishActivity runs when the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		try {
			// A refused connection shows that the shutdown command also closed the server socket.
			new java.net.Socket("127.0.0.1", PORT).close();
			throw new AssertionError("the web server still listens");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void standardStopsAfter100Minutes() throws Exception {
		get("/cmd?f=0");
		deliverFrame(60);
		Date taken = surface.getPictureTakenTimestamp();
		// Moving startTime back 101 minutes makes the app expire.
		SpyWebCam.startTime = new Date().getTime() - 101 * 60000L;
		assertTrue(SpyWebCam.isExpired());
		assertTrue(get("/cmd?imageInfo").contains("runs only for 100 minutes"));
		// The pause makes a picture taken now differ in time from the old one, so an unchanged
		// timestamp proves the frame was ignored.
		Thread.sleep(10);
		deliverFrame(200);
		assertEquals(taken, surface.getPictureTakenTimestamp());
	}
}
