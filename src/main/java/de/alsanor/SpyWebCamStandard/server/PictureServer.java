/*
 * Sends a JPEG to the client. The live-frame names come from the in-memory FrameData buffers, and
 * any other name is streamed from the archive directory chosen by its suffix. The header is
 * written first in every case. A file whose canonical path falls outside its directory is refused
 * with FileNotFoundException.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import de.alsanor.SpyWebCamStandard.FrameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class PictureServer {
	
	public void serve(ServerSettings serverSettings, FrameData frameData, String command,
						OutputStream out) throws IOException {
		out.write(buildHeader("image/jpeg", null).getBytes());
		byte[] picture = null;
		// clean the client picture file name
		int queryStart = command.indexOf('?');
		// Drops a query string such as "/pic_s.jpg?123" so the name comparisons below still match.
		if (queryStart > 0)
			command = command.substring(0, queryStart);
		if (command.equals("/pic_s.jpg"))
			picture = frameData.fullJpeg;
		else if (command.equals("/pic_xs.jpg"))
			picture = frameData.smallJpeg;
		else if (command.equals("/pic_md1.jpg"))
			picture = frameData.smallJpeg;
		else if (command.equals("/pic_md2.jpg"))
			picture = frameData.jpeg;
		else {
			// archive file?
			String dir = serverSettings.headerHtml;
			// Suffix routing: "_s.jpg" goes to logTemplate, "_xs.jpg" to indexTemplate, and
			// anything else to headerHtml. "_xs.jpg" never ends with "_s.jpg", so the order of the
			// tests does not matter.
			if (command.endsWith("_s.jpg"))
				dir = serverSettings.logTemplate;
			else if (command.endsWith("_xs.jpg"))
				dir = serverSettings.indexTemplate;
			File file = new File(dir + command);
			// Blocks names like "/../x.jpg" that resolve outside the chosen directory.
			if (!isInside(new File(dir + File.separator), file))
				throw new FileNotFoundException(command);
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int nread;
			try {
				while ((nread = fis.read(buf)) > 0)
					out.write(buf, 0, nread);
			} finally {
				fis.close();
			}
		}
		if (picture != null)
			out.write(picture);
	}

	/**
	 * Canonical paths resolve ".." and links. Appending a separator to the base keeps
	 * "/data/pics2/a.jpg" from matching the base "/data/pics".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

}
