/*
 * Renders the single-picture viewer and can delete a picture first. The thumbnail list is then
 * rebuilt and sorted to find the neighbours of the picture being shown, and the template receives
 * the picture name, its formatted date, the previous and next names and the "_off" flags for
 * missing neighbours.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import de.alsanor.SpyWebCamStandard.util.TimestampUtils;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class ViewerPage {

	public String render(String pictureName, ServerSettings serverSettings) {
		String str = buildHeader("text/html", null) + serverSettings.helpText;

		// handle delete request
		if (pictureName.startsWith("delete/")) {
			String[] parts = pictureName.split("\\/");
			if (parts.length > 1) {
				String viewerPictureName = parts[1];
				new File(serverSettings.headerHtml + "/"
						+ viewerPictureName + ".jpg")
						.delete();
				new File(serverSettings.logTemplate + "/"
						+ viewerPictureName + "_s.jpg")
						.delete();
				new File(serverSettings.indexTemplate + "/"
						+ viewerPictureName
						+ "_xs.jpg").delete();
				if (parts.length > 2)
					pictureName = parts[2];
				else
					pictureName = "";
			}
		}

		// init sorted file list
		Vector<String> fileNames = new Vector<String>();
		for (File file : new File(serverSettings.indexTemplate).listFiles()) {
			if (file.getName().endsWith("_xs.jpg")) {
				fileNames.add(file.getName());
			}
		}
		Collections.sort(fileNames);

		String lastFile = "";
		String prev = "";
		String next = "";

		// prev is set on the match and next on the following pass. Example: with stems a, b, c and
		// pictureName b, prev is a and next is c. With an empty pictureName, the first pass
		// already matches the initial empty lastFile, so next becomes the first stem.
		for (String f : fileNames) {
			f = f.replace("_xs.jpg", "");
			if (f.equals(pictureName))
				prev = lastFile;
			if (lastFile.equals(pictureName)) {
				next = f;
				break;
			}
			lastFile = f;
		}

		str = str.replace("$pictureName$", TimestampUtils.escapeHtml(pictureName))
				.replace("$dateStr$", TimestampUtils.formatDateTime(pictureName));

		str = str
				.replace("$previousPictureName$", prev)
				.replace("$nextPictureName$", next);

		String left_off = "";
		String right_off = "";
		// An empty neighbour name turns on the "_off" variant of that arrow.
		if (prev == null || prev.length() == 0)
			left_off = "_off";
		if (next == null || next.length() == 0)
			right_off = "_off";

		str = str
				.replace("$left_off$", left_off)
				.replace("$right_off$", right_off);

		return str;

	}

}
