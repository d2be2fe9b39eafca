/*
 * Points the notification URL at a MailStandIn that writes to a temporary mailbox file, then
 * produces motion with two frames of very different brightness. It checks that the browser sound
 * marker, the device sound and the e-mail each fire once while further motion follows within a
 * minute. The last test stops the mail service, clears the e-mail timer and expects the failed
 * request in the log.
 */
package de.alsanor.SpyWebCamStandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppTestBase {
	MailStandIn mail;
	File mailbox;

	@Override
	void setPreferences() {
		try {
			// Created here because setPreferences runs before the app starts, and the URL must be
			// in the preferences when init reads it.
			mailbox = File.createTempFile("mailbox", ".txt");
			mail = new MailStandIn(mailbox);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		PreferencesActivity.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("notification_url", mail.getUrl()).commit();
	}

	@After
	public void stopMail() {
		mail.stop();
	}

	/** Two pictures that differ by far more than the threshold. */
	void motion() throws Exception {
		deliverFrame(60);
		deliverFrame(200);
		// The sound and the e-mail run in threads of their own; the pause gives them time to
		// finish.
		Thread.sleep(500);
	}

	@Test
	public void soundInTheBrowserOncePerMinute() throws Exception {
		get("/cmd?f=0");
		motion();
		// No marker appears while the browser sound is off.
		assertFalse(get("/cmd?imageInfo").contains("<!--play-->"));
		get("/settings?playNotificationSoundOnBrowser=on");
		// Only the first info request after the motion carries the marker; the next one does not.
		assertTrue(get("/cmd?imageInfo").contains("<!--play-->"));
		assertFalse(get("/cmd?imageInfo").contains("<!--play-->"));
	}

	@Test
	public void soundOnTheDeviceOncePerMinute() throws Exception {
		AtomicInteger sounds = new AtomicInteger();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
		get("/cmd?f=0");
		motion();
		// Device sound is still off, so motion plays nothing.
		assertEquals(0, sounds.get());
		get("/settings?playNotificationSoundOnDevice=on");
		motion();
		assertEquals(1, sounds.get());
		motion();
		// A second motion within the minute plays nothing more.
		assertEquals(1, sounds.get());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
		surface.soundPlayer.play(R.raw.notification, activity);
	}

	@Test
	public void emailOncePerMinuteAndErrorsLogged() throws Exception {
		get("/cmd?f=0");
		get("/settings?notificationEmailAddress=anna%40example.org");
		motion();
		// The address alone sends nothing while e-mail notification is off.
		assertEquals(0, mailbox.length());
		get("/settings?sendNotificationEmails=on&notificationEmailAddress=anna%40example.org");
		motion();
		motion();
		String messages = new String(Files.readAllBytes(mailbox.toPath()));
		// Two motions within a minute deliver exactly one message to the address.
		assertEquals(1, messages.split("To: anna@example.org\n", -1).length - 1);
		assertTrue(messages.matches("(?s).*Motion at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, change ratio \\d+\\.\\d+ %.*"));

		mail.stop();
		// Clearing the timer lets the next motion send at once, now to a stopped mail service, so
		// the error answer ends up in the log.
		surface.lastEmailTime = 0;
		motion();
		assertTrue(get("/log").contains("Notification e-mail not sent: ERROR: "));
	}
}
