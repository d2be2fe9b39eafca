/*
 * Returns the sectionTitle template with the event log inserted as HTML.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import de.alsanor.SpyWebCamStandard.util.EventLog;

public class StatusPage {

	public String render(ServerSettings serverSettings) {
		return buildHeader("text/html", null) +
				serverSettings.sectionTitle.replace("$log$", EventLog.toHtml());
	}

}
