/*
 * Fills the settings page template with the refresh interval, the frequency and threshold select
 * lists, and the two checkbox states, all read from ServerSettings. The selection in each list is
 * found by comparing every option with the current setting.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

public class SettingsPage {

	public String render(ServerSettings serverSettings) {
		String str = buildHeader("text/html", null) + serverSettings.pageTemplate;

		// A frameDelay of -1 ("never") is rendered as a 100000-second refresh.
		str = str.replace("$updateFrequencySec$", "" + ((serverSettings.frameDelay == -1) ? 100000 : serverSettings.frameDelay))
				.replace("$message$", "")
				.replace("$frequencySelectOptions$", frequencySelectOptions(serverSettings))
				.replace("$mdThresholdSelectOptions$", mdThresholdSelectOptions(serverSettings));

		String keepPicturesChecked = "";
		String recordPicturesWhenMotionDetected = "";
		if (serverSettings.keepPictures)
			keepPicturesChecked = "checked='checked' ";
		if (serverSettings.recordPicturesWhenMotionDetected)
			recordPicturesWhenMotionDetected = "checked='checked' ";

		str = str.replace("$keepPicturesChecked$", keepPicturesChecked)
				.replace("$recordPicturesWhenMotionDetected$", recordPicturesWhenMotionDetected);
		return str;
	}

	String frequencySelectOptions(ServerSettings serverSettings) {
		StringBuilder sb = new StringBuilder();
		// frequencies and labels are paired by position, so both arrays must stay the same length
		// and order.
		int frequencies[] = new int[] { 1, 2, 5, 10, 30, 60, 120, 240, -1 };
		String labels[] = new String[] { "1 sec", "2 sec", "5 sec", "10 sec", "30 sec", "1 min", "2 min",
				"4 min", "never" };
		int i = 0;
		for (int frequency : frequencies) {
			String s = "";
			if (serverSettings.frameDelay == frequency)
				s = "selected = 'selected'";
			sb.append("<option " + s + " value='" + frequency + "'>" + labels[i] + "</option>");

			i++;
		}
		return sb.toString();
	}

	String mdThresholdSelectOptions(ServerSettings serverSettings) {
		StringBuilder sb = new StringBuilder();

		// Thresholds run from 0.1 to 14.9 in steps of 0.1. The selection matches only when
		// zoomFactor equals exactly the float i/10, as it does when zoomFactor was parsed from one
		// of these option values.
		for (int i = 1; i < 150; i++) {
			float percentage = ((float) i) / 10;
			String s = "";
			if (serverSettings.zoomFactor == percentage)
				s = "selected = 'selected'";
			sb.append("<option " + s + " value='" + percentage + "'>" + percentage + " %</option>");
		}
		return sb.toString();
	}
}
