/*
 * Builds the status line and header block that every page and file response starts with. The
 * headers always report 200, and Content-Length and Content-Disposition are included only when
 * given.
 */
package de.alsanor.SpyWebCamStandard.server;

public class ResponseHeaders {

	public static String buildHeader(String contentType, Integer dataSize) {
		return buildHeader(contentType, dataSize, null);
	}

	public static String buildHeader(String contentType, Integer dataSize, String attachmentName) {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 200 OK").append("\r\n");
		sb.append("Content-Type: " + contentType).append("\r\n");
		if (dataSize != null)
			sb.append("Content-Length: " + dataSize).append("\r\n");
		if (attachmentName != null)
			sb.append("Content-Disposition: attachment; filename=\"" + attachmentName + "\"").append("\r\n");
		sb.append("Server: SpyWebCam").append("\r\n");
		// The empty line ends the header block, so body bytes must follow directly after it.
		return sb.append("\r\n").toString();
	}

}
