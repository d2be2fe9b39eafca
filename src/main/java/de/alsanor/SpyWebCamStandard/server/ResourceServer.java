/*
 * Streams a bundled raw resource such as a stylesheet or image, choosing the content type from the
 * extension. Anything not ending in ".png" is sent as text/css.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceServer {
	
	public void serve(ServerSettings serverSettings, String fileName, OutputStream out, Resources resources) throws IOException {
		String type = fileName.endsWith(".png") ? "image/png" : "text/css";
		out.write(buildHeader(type, null).getBytes());

		try {
			// Raw resources are looked up without an extension, so "style.css" resolves to
			// "style".
			int p = fileName.indexOf('.');
			InputStream is = resources
					.openRawResource(resources.getIdentifier(p > 0 ? fileName.substring(0, p) : fileName, "raw", "de.alsanor.SpyWebCamStandard"));
			int n;
			byte[] b = new byte[1024];
			try {
				while ((n = is.read(b)) > 0)
					out.write(b, 0, n);
			} finally {
				is.close();
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
