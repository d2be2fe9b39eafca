/*
 * Applies one control command from the web client to the shared settings and the camera surface.
 * Each recognized prefix updates a ServerSettings field and then forwards the new value to
 * CameraPreviewSurface so the two stay in step. Several commands can match the same string only if
 * their prefixes overlap. handle() returns false after it has written a complete response itself,
 * which happens for shutdown and image info.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import de.alsanor.SpyWebCamStandard.CameraPreviewSurface;
import de.alsanor.SpyWebCamStandard.SpyWebCam;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ControlHandler {

	public boolean handle(ServerSettings serverSettings, String command,
			CameraPreviewSurface cameraPreviewSurface,
			PrintWriter pw, Map<String, String> parameterMap) {
		boolean keepRunning = true;
		if (command.startsWith("f=")) {
			// A non-numeric value throws NumberFormatException out of handle(). -1 is the "never"
			// value offered by the settings page.
			serverSettings.frameDelay = Integer.parseInt(command.substring(2));
			cameraPreviewSurface.setUpdatePictureFrequencySec(serverSettings.frameDelay);
		}
		if (command.startsWith("shutdownApp=1")) {
			cameraPreviewSurface.stopWebServer();
			cameraPreviewSurface.finishActivity(); // quit application
			pw.println(buildHeader("text/html", null) + "SpyWebCam app is shutting down on your device ...");
			keepRunning = false;
		}
		if (command.startsWith("mdt=")) {
			// The motion-detection threshold is kept in zoomFactor. The settings page and the
			// notification check below both read it from there.
			serverSettings.zoomFactor = Float.parseFloat(command.substring(4));
			cameraPreviewSurface.setMDThreshold(serverSettings.zoomFactor);
		}
		if (command.startsWith("kp=")) {
			serverSettings.keepPictures = "true".equals(command.substring(3));
			cameraPreviewSurface.setKeepPictures(serverSettings.keepPictures);
			// Switching keep-pictures on also saves pictures immediately.
			if (serverSettings.keepPictures)
				cameraPreviewSurface.savePictures();
		}
		if (command.startsWith("mdkp=")) {
			serverSettings.recordPicturesWhenMotionDetected = "true".equals(command.substring(5));
			cameraPreviewSurface.setRecordPicturesWhenMotionDetected(serverSettings.recordPicturesWhenMotionDetected);
		}
		// An exact match is required; this removes every thumbnail together with its full-size and
		// small companions.
		if (command.equals("da=1")) {
			for (File f : new File(serverSettings.indexTemplate).listFiles()) {
				if (f.getName().endsWith("_xs.jpg")) {
					f.delete();
					new File(new File(serverSettings.headerHtml), f.getName().replace("_xs.jpg", ".jpg")).delete();
					new File(new File(serverSettings.logTemplate), f.getName().replace("_xs.jpg", "_s.jpg")).delete();
				}
			}
		}

		if (command.startsWith("imageInfo")) {
			String header = buildHeader("text/html", null);
			// When SpyWebCam reports expiry, only the notice is written instead of the image info.
			if (SpyWebCam.isExpired())
				pw.println(header +
						"<font color=\"red\">" +
								"SpyWebCam Lite runs only for 100 minutes. " +
								"Please consider buying SpyWebCam Pro (only EUR 2.99) " +
								"which is not time-limited.</font>");
			else {
				String output = header;
				if (!cameraPreviewSurface.isRunning())
					output += "<span style='color: #f00; font-weight:bold'>Camera is not active!</span> ";

				output += " Image creation date: "
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(cameraPreviewSurface.getPictureTakenTimestamp())
						+ " - ";
				output += " Image change ratio: "
						+ (float) (Math.round(cameraPreviewSurface.getChangePercentage() * 100)) / 100
						+ " %";
				// The browser sound marker is emitted at most once per minute. startTime is reset
				// each time, so a change ratio that stays above the threshold triggers again only
				// after 60 seconds.
				if (serverSettings.playNotificationSoundOnBrowser
						&& cameraPreviewSurface.getChangePercentage() > serverSettings.zoomFactor
						&& new Date().getTime() - serverSettings.startTime > 60000) {
					output += "<!--play-->";
					serverSettings.startTime = new Date().getTime();
				}
				pw.println(output);
			}
			keepRunning = false;
		}
		return keepRunning;
	}

}
