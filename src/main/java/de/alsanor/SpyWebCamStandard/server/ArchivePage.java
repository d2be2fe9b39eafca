/*
 * Renders the picture archive as paged HTML, and also serves zip downloads and bulk deletes of the
 * archived pictures. serve() reads the query command first. A page-size request changes
 * serverSettings.rotation, and that value persists for later requests. A download request streams
 * a zip and returns early. A delete request removes the checked pictures before the page is built.
 * Paging, the time navigation and the thumbnail grid all index the same name-sorted list of
 * "_xs.jpg" thumbnails in serverSettings.indexTemplate, so a checkbox number, a navigation offset
 * and a list position refer to the same picture.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import de.alsanor.SpyWebCamStandard.util.EventLog;
import de.alsanor.SpyWebCamStandard.util.TimestampUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ArchivePage {

	/**
	 * Choices offered in the page-size select; the one equal to serverSettings.rotation is marked
	 * selected.
	 */
	final int[] pageSizes = { 30, 60, 90, 120, 240, 480, 960, 1920 };

	/**
	 * Returns the finished HTML page. It returns an empty string when a zip has already been
	 * written directly to out.
	 */
	public String serve(OutputStream out, PrintWriter pw, String command,
			ServerSettings serverSettings, Map<String, String> parameterMap) throws IOException {
		String str = serverSettings.titleText;

		int offset = 0;
		Set<String> deletedFileNames = new HashSet<String>();

		List<NameValuePair> params = null;
		try {
			params = URLEncodedUtils.parse(new URI(command), "UTF-8");
		} catch (URISyntaxException e1) {
			// ignore if someone enters a strange URL
		}

		// page size?
		if (command.startsWith("/archive?ps=")) {
			int p = command.indexOf('=') + 1;
			try {
				// The page size is stored in the shared settings, so every later archive request
				// pages by this value until it is changed.
				serverSettings.rotation = Integer.parseInt(command.substring(p));
			} catch (Exception e) {
				// ignore
			}
		}

		// download?
		if ( // page downloads selected pictures?
				(command.startsWith("/archive?dm=1") && "download".equals(parameterMap.get("mode")))
						||
						// page downloads all pictures?
						command.startsWith("/archive?dna=1")
		) {
			// The header goes through pw and is flushed before any zip bytes are written to the
			// raw out. Without the flush, the buffered header could reach the client after the zip
			// data.
			pw.print(buildHeader("application/zip", null, "SpyWebCam.zip"));
			pw.flush();

			boolean downloadAll = command.startsWith("/archive?dna=1");

			ZipOutputStream zip = new ZipOutputStream(out);

			byte[] buf = null;
			int i = 0;
			// numbered in name order, as the checkboxes of the sorted thumbnail list are
			File[] archiveFiles = new File(serverSettings.headerHtml).listFiles();
			Arrays.sort(archiveFiles);
			for (File file : archiveFiles) {
				String name = file.getName();
				// Thumbnails and small versions are skipped, so only full-size pictures are
				// zipped. The counter i also advances only for full-size files.
				if (name.endsWith("_xs.jpg") || name.endsWith("_s.jpg"))
					continue;
				boolean copy = downloadAll;
				if (!downloadAll) {
					// Checkbox parameters are named by position: the first listed picture is "0",
					// the second "1", and so on. A value of "on" marks the picture as selected.
					String dm = Integer.toString(i++);
					if ("on".equals(parameterMap.get(dm)))
						copy = true;
				}
				if (copy) {
					zip.putNextEntry(new ZipEntry(name));
					FileInputStream fis = new FileInputStream(file);
					// One 1 KB buffer is allocated lazily and reused for every copied file.
					if (buf == null)
						buf = new byte[1024];
					int nread;
					try {
						while ((nread = fis.read(buf)) > 0)
							zip.write(buf, 0, nread);
					} finally {
						fis.close();
					}
					zip.closeEntry();
				}
			}
			// Closing the zip writes its central directory; the archive is incomplete without it.
			zip.close();

			return "";
		}

		// page header
		pw.print(buildHeader("text/html", null));

		// delete?
		if (command.startsWith("/archive?dm=1") && "delete".equals(parameterMap.get("mode"))) {

			// Names already carrying the "_delete_" prefix are left out, so the positions match
			// the checkbox numbers that were rendered.
			Vector<String> files = new Vector<String>();
			for (File file : new File(serverSettings.indexTemplate).listFiles()) {
				if (file.getName().endsWith("_xs.jpg") && !file.getName().startsWith("_delete_"))
					files.add(file.getName());
			}
			Collections.sort(files);
			int index = 0;
			int deletedFiles = 0;
			for (String fileName : files) {
				String dm = Integer.toString(index++);
				if ("on".equals(parameterMap.get(dm))) {
					File file = new File(serverSettings.indexTemplate, fileName);
					// The name is recorded even if deletion fails, so the listing below hides the
					// picture either way.
					deletedFileNames.add(fileName);
					try {
						if (file.exists()) {
							// Once the thumbnail is gone, the full .jpg in headerHtml and the
							// _s.jpg in logTemplate with the same stem are removed as well.
							if (file.delete()) {
								new File(new File(serverSettings.headerHtml),
										file.getName().replace("_xs.jpg", ".jpg")).delete();
								new File(new File(serverSettings.logTemplate),
										file.getName().replace("_xs.jpg", "_s.jpg")).delete();
							} else { // did not suceed
								// When delete() fails, the thumbnail and its companions are
								// renamed with a "_delete_" prefix.
								File newName = new File(serverSettings.headerHtml, "_delete_" + fileName);
								if (file.renameTo(newName)) {
									new File(new File(serverSettings.headerHtml),
											file.getName().replace("_xs.jpg", ".jpg"))
													.renameTo(new File(newName.getParentFile(), newName
															.getName().replace("_xs.jpg", ".jpg")));
									new File(new File(serverSettings.logTemplate),
											file.getName().replace("_xs.jpg", "_s.jpg"))
													.renameTo(new File(newName.getParentFile(), newName
															.getName().replace("_xs.jpg", "_s.jpg")));
								}
							}
							// Only a thumbnail that no longer exists at its old path counts as
							// deleted; anything else is logged as an error.
							if (file.exists())
								EventLog.logError("SpyWebCam", "Error deleting picture file " + file.getName());
							else
								deletedFiles++;
						}
					} catch (Exception e) {
						EventLog.logException("SpyWebCam", "Error deleting picture file", e);
					}
				}
			}
			EventLog.log("Deleted " + deletedFiles + " files out of " + parameterMap.entrySet().size());
		}

		String n = null;
		String firstFileOnPage = null;
		Vector<String> files = new Vector<String>();
		int currentIndex;

		// The sort order defines all indexes on the page, so it must match the ordering used by
		// the delete and download numbering.
		for (File file : new File(serverSettings.indexTemplate).listFiles()) {
			if (file.getName().endsWith("_xs.jpg")) {
				if (!deletedFileNames.contains(file.getName()))
					files.add(file.getName());
			}
		}
		Collections.sort(files);

		// offset?
		if (command.startsWith("/archive?offset=")) {
			n = command.substring(16);
			try {
				offset = Integer.parseInt(n);
			} catch (Exception e) {
				// ignore
			}
			// An offset past the end, or no offset at all, snaps to the start of the last page.
			// Example: 95 files at rotation 30 gives (94/30)*30 = 90. An empty list gives -1/30 =
			// 0, because Java integer division truncates toward zero.
			if (offset >= files.size())
				offset = ((files.size() - 1) / serverSettings.rotation) * serverSettings.rotation;
		} else
			offset = ((files.size() - 1) / serverSettings.rotation) * serverSettings.rotation;

		// Time navigation

		StringBuilder sbNavigation = new StringBuilder();
		// Seed date for the day headings: the first picture always gets one unless it falls on
		// that same day.
		Calendar lastTimeStamp = new GregorianCalendar(2000, 0, 1);
		currentIndex = 0;
		for (String fileName : files) {
			Calendar tStamp = TimestampUtils.parseTimestamp(fileName);
			if (!TimestampUtils.isSameDay(tStamp, lastTimeStamp)) {
				sbNavigation.append(String.format("%1$tF", tStamp)).append("<br/>");
				lastTimeStamp = tStamp;
			}
			// Every rotation-th picture starts a page and gets a link; the link of the page being
			// shown is colored.
			if ((currentIndex % serverSettings.rotation) == 0) {
				String style = "";
				if (offset == currentIndex)
					style = "color: #ff5555";
				sbNavigation.append("&nbsp;<a href=\"archive?offset=" + currentIndex + "\">").append("<span style=\"")
						.append(style).append("\">").append(String.format("%1$tT", tStamp)).append("</span></a><br/>");
			}
			currentIndex++;
		}

		StringBuilder sbIndex = new StringBuilder();
		sbIndex.append("<table style=\"text-align:center; font-size: 10pt\"><tr>");
		int drawIndex = 0;
		String lastFileOnPage = null;
		for (String fileName : files) {
			// picture to be deleted?
			if (fileName.startsWith("_delete_")) {
				// delete picture file
				new File(serverSettings.indexTemplate, fileName).delete();
				// skip this picture
				continue;
			}
			// drawIndex is incremented before the comparison, so drawIndex-1 is this picture's
			// position and the name of its checkbox.
			if (drawIndex++ < offset)
				continue;
			if (firstFileOnPage == null)
				firstFileOnPage = fileName; // 1st on page
			String pictureName = fileName.replace("_xs.jpg", "");
			sbIndex.append(
					"<td>" +
							"<a href='/viewer/" + pictureName + "'>" +
							"<img border='0' src='" + fileName + "'/>" +
							"</a><br/>" +
							"<input type='checkbox' name='" + (drawIndex - 1) + "'/>"
							+
							"<a href='/viewer/" + pictureName + "'>"
							+ TimestampUtils.formatDateTime(fileName)
							+ "</a>" +
							"</td>");
			lastFileOnPage = fileName; // last on page

			// Stops after exactly rotation pictures. Example: offset 60 at rotation 30 draws
			// positions 60 through 89.
			if (drawIndex == offset + serverSettings.rotation)
				break;

			// Starts a new table row after every sixth picture.
			if ((drawIndex % 6) == 0)
				sbIndex.append("</tr><tr>");
		}

		sbIndex.append("</tr></table>");

		StringBuilder sbPageSizeOptions = new StringBuilder();
		for (int size : pageSizes) {
			String selected = "";
			if (size == serverSettings.rotation)
				selected = "selected=\"selected\"";
			sbPageSizeOptions.append("<option ").append(selected).append(">").append(size).append("</option>");
		}

		String title;
		String countMessage;

		if (!files.isEmpty()) {
			title = "Showing " + TimestampUtils.formatTime(firstFileOnPage) + " - " + TimestampUtils.formatTime(lastFileOnPage);
		} else
			title = "Empty";
		countMessage = files.size() + " pictures in archive";

		String left_off = "";
		String right_off = "";

		// handle previous/next

		int previousOffset = offset - serverSettings.rotation;
		// On the first page the previous link points to offset 0, and "_off" marks the left arrow
		// as disabled in the template.
		if (previousOffset < 0) {
			previousOffset = 0;
			left_off = "_off";
		}

		int nextOffset = offset + serverSettings.rotation;
		// On the last page the next link points to the last page's own offset, using the same
		// rounding as the default offset.
		if (nextOffset >= files.size()) {
			nextOffset = ((files.size() - 1) / serverSettings.rotation) * serverSettings.rotation;
			right_off = "_off";
		}

		// display page
		str = str
				.replace("$left_off$", left_off)
				.replace("$right_off$", right_off)
				.replace("$previousOffset$", "" + previousOffset)
				.replace("$nextOffset$", "" + nextOffset)
				.replace("$title$", title)
				.replace("$pageSizeOptions$", sbPageSizeOptions)
				.replace("$countMessage$", countMessage)
				.replace("$archiveFilePath$", serverSettings.headerHtml)
				.replace("$pictureList$", sbIndex.toString())
				.replace("$navigation$", sbNavigation.toString())
				.replace("$additionalJavascript$", "");

		return str;
	}

}
