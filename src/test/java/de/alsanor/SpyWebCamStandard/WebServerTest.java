/*
 * Exercises the served pages against a fresh app: the main page's controls, archive paging at its
 * edges, download and delete of ticked pictures, and the viewer's moves and delete. It also covers
 * settings applied to the camera and kept, the motion detector page, the log, and static and
 * archive files. Archive pictures are written straight into the storage directory, each file
 * holding its own name, so a served body shows which file was sent.
 */
package de.alsanor.SpyWebCamStandard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.alsanor.SpyWebCamStandard.server.ServerSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest extends AppTestBase {

	/** Archive pictures pic_2026_01_01_10_00_00 ... one second apart, each file holding its own name. */
	String[] addPictures(int count) throws Exception {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			// Minutes and seconds come from i, so picture 35 ends in _00_35 and names sort in
			// creation order.
			names[i] = String.format("pic_2026_01_01_10_%02d_%02d", i / 60, i % 60);
			for (String suffix : new String[] { ".jpg", "_s.jpg", "_xs.jpg" }) {
				// headerHtml is the storage directory that all archive files go to.
				FileOutputStream out = new FileOutputStream(new File(surface.getWebserverOptions().headerHtml, names[i] + suffix));
				out.write((names[i] + suffix).getBytes());
				out.close();
			}
		}
		return names;
	}

	static int count(String page, String part) {
		// split with -1 keeps trailing empty pieces, so the piece count minus one counts every
		// literal occurrence, even at the end: ab in xabab gives pieces x, empty and empty, so the
		// result is 2.
		return page.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
			names.add(entry.getName());
		return names;
	}

	@Test
	public void mainPageHasPictureStatusControlsAndLinks() throws Exception {
		String page = get("/");
		// The page refreshes its info every two seconds through /cmd?imageInfo.
		assertTrue(page.contains("setInterval(refresh, 2 * 1000)"));
		assertTrue(page.contains("fetch('/cmd?imageInfo')"));
		for (String control : new String[] { "/cmd?f=", "/cmd?mdt=", "/cmd?kp=", "/cmd?mdkp=", "/cmd?da=1", "/cmd?shutdownApp=1",
				"href=\"/archive\"", "href=\"/settings\"", "href=\"/motionDetectorInfo\"", "href=\"/log\"" })
			assertTrue(control, page.contains(control));
		// No $name$ placeholder may be left unreplaced in the page.
		assertFalse(page, page.matches("(?s).*\\$[a-zA-Z_]+\\$.*"));
	}

	@Test
	public void archivePagesAtTheEdges() throws Exception {
		String empty = get("/archive");
		// With no pictures, both arrows are off.
		assertTrue(empty.contains("<h2>Empty</h2>") && empty.contains("0 pictures in archive"));
		assertTrue(empty.contains("left_off.png") && empty.contains("right_off.png"));

		String[] names = addPictures(35);
		// ps=30 with 35 pictures shows the last five, 30 to 34, numbered from 30; only the left
		// arrow is active, and it leads to offset 0.
		String last = get("/archive?ps=30");
		assertEquals(5, count(last, "<img border='0'"));
		assertTrue(last.contains(names[30] + "_xs.jpg") && last.contains("name='30'"));
		assertTrue(last.contains("/res/left.png") && last.contains("right_off.png") && last.contains("offset=0\"><img"));
		assertTrue(last.contains("35 pictures in archive") && last.contains("Showing 10:00:30 - 10:00:34"));
		assertTrue(last.contains("2026-01-01<br/>"));

		String first = get("/archive?offset=0");
		// From offset 0 a page holds 30 pictures, and the right arrow leads to offset 30.
		assertEquals(30, count(first, "<img border='0'"));
		assertTrue(first.contains("left_off.png") && first.contains("/res/right.png") && first.contains("offset=30\"><img"));
		// An offset past the end shows the same last page.
		assertEquals(last, get("/archive?offset=99").replace("" + Math.random(), ""));

		String all = get("/archive?ps=60");
		// A page size of 60 shows all 35 pictures and is selected in the size list.
		assertEquals(35, count(all, "<img border='0'"));
		assertTrue(all.contains("<option selected=\"selected\">60</option>"));
	}

	@Test
	public void archiveDownloadsAndDeletesTicked() throws Exception {
		String[] names = addPictures(6);
		// Ticked boxes are numbered by their position in the archive, and Content-Length must
		// match the 28-byte body; the zip then holds only the full pictures 1, 4 and 5.
		byte[] ticked = body(send("POST /archive?dm=1 HTTP/1.0\r\nContent-Length: 28\r\n\r\n1=on&4=on&5=on&mode=download"));
		assertEquals(List.of(names[1] + ".jpg", names[4] + ".jpg", names[5] + ".jpg"), zipEntries(ticked));
		// dna=1 downloads all six full pictures.
		assertEquals(6, zipEntries(body(send("GET /archive?dna=1 HTTP/1.0\r\n\r\n"))).size());

		// Deleting pictures 0 and 3 removes all three files of each, so 12 of 18 files remain.
		String page = request("POST /archive?dm=1 HTTP/1.0\r\nContent-Length: 21\r\n\r\n0=on&3=on&mode=delete");
		assertTrue(page.contains("4 pictures in archive"));
		assertEquals(12, archive().length);
		assertFalse(String.join(",", archive()).contains(names[0]));
		assertFalse(String.join(",", archive()).contains(names[3]));
	}

	@Test
	public void viewerShowsMovesAndDeletes() throws Exception {
		String[] names = addPictures(3);
		String middle = get("/viewer/" + names[1]);
		// The heading shows the date and time taken from the name, and the _s picture is
		// displayed.
		assertTrue(middle.contains("<h2>2026-01-01 10:00:01</h2>"));
		assertTrue(middle.contains("src=\"/" + names[1] + "_s.jpg\""));
		assertTrue(middle.contains("/viewer/" + names[0] + "\"><img src=\"/res/left.png"));
		assertTrue(middle.contains("/viewer/" + names[2] + "\"><img src=\"/res/right.png"));
		// The first and last pictures have their left and right arrows off.
		assertTrue(get("/viewer/" + names[0]).contains("left_off.png"));
		assertTrue(get("/viewer/" + names[2]).contains("right_off.png"));
		// A name with & is escaped in the alt text, even though no such picture exists.
		assertTrue(get("/viewer/Me&You").contains("alt=\"Me&amp;You\""));

		// Deleting the middle picture shows the one named after it, whose left arrow now leads to
		// the first.
		String next = get("/viewer/delete/" + names[1] + "/" + names[2]);
		assertTrue(next.contains("<h2>2026-01-01 10:00:02</h2>"));
		assertEquals(6, archive().length);
		assertTrue(next.contains("/viewer/" + names[0] + "\"><img src=\"/res/left.png"));
	}

	@Test
	public void cameraSettingsAreAppliedAndKept() throws Exception {
		// Each reset flag clears its checkbox unless the same request also sends it as on, since
		// unticked boxes are not sent; the resolution 800 x 600 arrives with + for its spaces.
		String saved = get("/settings?focusMode=auto&resolution=800+x+600&resetSendNotificationEmails=1"
				+ "&sendNotificationEmails=on&notificationEmailAddress=%22Me%22+%3Cme%40example.org%3E"
				+ "&resetPlayNotificationSoundOnBrowser=1&playNotificationSoundOnBrowser=on"
				+ "&resetPlayNotificationSoundOnDevice=1&submitButton=Save");
		assertTrue(saved.contains("Changes have been saved."));
		// The size and the focus mode reach the camera parameters, not only the settings.
		assertEquals(800, surface.camera.getParameters().getPictureSize().width);
		assertEquals("auto", surface.camera.getParameters().getFocusMode());
		String page = get("/settings");
		// The saved message appears only in the answer to a save.
		assertFalse(page.contains("Changes have been saved."));
		assertTrue(page.contains("<option selected = 'selected' value='800 x 600'>"));
		// The address is HTML-escaped inside the value attribute.
		assertTrue(page.contains("value=\"&quot;Me&quot; &lt;me@example.org&gt;\""));
		assertTrue(page.contains("name=\"sendNotificationEmails\" checked=\"checked\""));
		assertTrue(page.contains("name=\"playNotificationSoundOnBrowser\" checked=\"checked\""));
		// Sent with its reset flag but without on, the device sound checkbox stays unticked.
		assertTrue(page.contains("name=\"playNotificationSoundOnDevice\" >"));
		// The page also reports the battery level and free space.
		assertTrue(page.matches("(?s).*Battery level: \\d+ %<br>Free space: \\d+ MB.*"));

		get("/settings?resetSendNotificationEmails=1&submitButton=Save");
		// A reset without on switches e-mail notification off.
		assertFalse(surface.getWebserverOptions().sendNotificationEmails);
	}

	@Test
	public void motionDetectorInfoShowsPictureMapAndChange() throws Exception {
		get("/cmd?f=0");
		deliverFrame(60);
		deliverFrame(200);
		String page = get("/motionDetectorInfo");
		// The page names both the small picture and the map, and shows the change rounded to two
		// decimals.
		assertTrue(page.contains("content=\"0\"") && page.contains("/pic_md1.jpg") && page.contains("/pic_md2.jpg"));
		assertTrue(page.contains("Change: " + Math.round(surface.getChangePercentage() * 100) / 100.0 + " %"));
		// pic_md1.jpg serves the small JPEG, and pic_md2.jpg serves the motion map read back in
		// onPreviewFrame.
		assertArrayEquals(surface.frameData.smallJpeg, body(send("GET /pic_md1.jpg HTTP/1.0\r\n\r\n")));
		assertArrayEquals(surface.frameData.jpeg, body(send("GET /pic_md2.jpg HTTP/1.0\r\n\r\n")));
	}

	@Test
	public void logListsEvents() throws Exception {
		addPictures(2);
		// Deleting one of two pictures leaves a log line that counts pictures, not files.
		request("POST /archive?dm=1 HTTP/1.0\r\nContent-Length: 16\r\n\r\n0=on&mode=delete");
		String log = get("/log");
		assertTrue(log.contains("SpyWebCam 1.0 started</td></tr>"));
		assertTrue(log.contains("<td>Deleted 1 files out of 2</td>"));
	}

	@Test
	public void resourcesAndArchiveFilesAreServed() throws Exception {
		// Static resources are served with their content type.
		assertTrue(get("/res/style.css").contains("Content-Type: text/css"));
		byte[] png = body(send("GET /res/left_off.png HTTP/1.0\r\n\r\n"));
		// Bytes 1 to 3 of a PNG file spell PNG.
		assertEquals("PNG", new String(png, 1, 3));
		String[] names = addPictures(1);
		// An archive file is served with exactly its own bytes.
		assertEquals(names[0] + "_xs.jpg", new String(body(send("GET /" + names[0] + "_xs.jpg HTTP/1.0\r\n\r\n"))));
		ServerSettings settings = surface.getWebserverOptions();
		// The file lies one level above the storage directory, where requests must not reach.
		FileOutputStream secret = new FileOutputStream(new File(new File(settings.headerHtml).getParentFile(), "secret.jpg"));
		secret.write(1);
		secret.close();
		// A path climbing out with .. gets an empty body.
		assertEquals(0, body(send("GET /pic/../../secret.jpg HTTP/1.0\r\n\r\n")).length);
	}
}
