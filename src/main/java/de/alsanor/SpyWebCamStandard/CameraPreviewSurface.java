/*
 * init fills the shared ServerSettings from the preferences, opens the camera and registers this
 * view for preview frames, and only then starts the web server, so the server sees filled settings
 * from its first request. Each preview frame goes through onPreviewFrame, which decodes NV21 to
 * ARGB, encodes a full and a small JPEG, and compares the small bitmap with the previous one. It
 * then publishes every result into FrameData under the lock on this view. savePictures and
 * notifyMotion follow on the same thread when the keep flags or the change call for it. The
 * setters and apply methods change ServerSettings values that this loop reads on every frame.
 */
package de.alsanor.SpyWebCamStandard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.alsanor.SpyWebCamStandard.image.ImageResizer;
import de.alsanor.SpyWebCamStandard.motion.MotionDetector;
import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;
import de.alsanor.SpyWebCamStandard.server.ServerSettings;
import de.alsanor.SpyWebCamStandard.server.WebServer;
import de.alsanor.SpyWebCamStandard.util.EventLog;
import de.alsanor.SpyWebCamStandard.util.HttpFetcher;
import de.alsanor.SpyWebCamStandard.util.SoundPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera preview on the main screen. It owns the camera, makes a new picture out of a preview
 * frame every frameDelay seconds, measures the change to the previous one, keeps the archive and
 * runs the web server that serves it all.
 */
public class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * The small size is both the motion detector's input and the _xs archive picture; the medium
	 * size is used only for the _s archive picture.
	 */
	static final int SMALL_WIDTH = 160, SMALL_HEIGHT = 120;
	static final int MEDIUM_WIDTH = 320, MEDIUM_HEIGHT = 240;

	Activity activity;
	Camera camera;
	WebServer webServer;
	/**
	 * The web server receives this same instance in init; the frame loop reads frameDelay,
	 * zoomFactor and the keep flags from it on every frame.
	 */
	final ServerSettings settings = new ServerSettings();
	/**
	 * Holds the latest frame's bitmaps and JPEGs; written only inside synchronized (this) in
	 * onPreviewFrame and read by savePictures under the same lock.
	 */
	final FrameData frameData = new FrameData();
	final MotionDetector motionDetector = new MotionDetector();
	/**
	 * Its path is handed to the motion detector on every comparison, and the file is read back as
	 * frameData.jpeg when it exists.
	 */
	File motionMapFile;
	boolean running = false;
	/**
	 * Milliseconds of the last accepted frame; starting at 0 lets the very first frame through
	 * whatever frameDelay is, unless it is -1.
	 */
	long lastPictureTime = 0;
	double changePercentage = 0;
	Date pictureTakenTimestamp = new Date();
	final SoundPlayer soundPlayer = new SoundPlayer();
	String notificationUrl;
	/**
	 * Milliseconds of the last sound and the last e-mail; 0 lets the first motion trigger both.
	 */
	long lastSoundTime = 0, lastEmailTime = 0;

	public CameraPreviewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void init(Activity activity, String storageDir) {
		this.activity = activity;
		SharedPreferences prefs = PreferencesActivity.getPreferences(activity);
		int port = 8080;
		// A non-numeric port keeps 8080; the range check below also turns 3999 or 10000 into 8080,
		// while 4000 and 9999 are kept.
		try { port = Integer.parseInt(prefs.getString("port_number", "8080")); } catch (NumberFormatException e) { }
		if ((port < 4000) || (port > 9999)) port = 8080;
		settings.port = port;
		settings.requireAuthentication = prefs.getBoolean("require_authentication", false);
		settings.userName = prefs.getString("user_name", "");
		settings.password = prefs.getString("password", "");
		notificationUrl = prefs.getString("notification_url", "http://www.lumivex.example/notification");

		new File(storageDir).mkdirs();
		// The three archive directory fields all get this one directory, so the full, _s and _xs
		// pictures lie side by side.
		settings.headerHtml = settings.logTemplate = settings.indexTemplate = storageDir;
		motionMapFile = new File(activity.getCacheDir(), "motion_map.jpg");
		settings.previewText = "";
		// Each page template is read once here; readRaw yields an empty string for one that fails,
		// so init goes on instead of failing.
		settings.pageTemplate = readRaw(R.raw.main_page);
		settings.statusText = readRaw(R.raw.settings_page);
		settings.titleText = readRaw(R.raw.archive_page);
		settings.helpText = readRaw(R.raw.viewer_page);
		settings.sectionTitle = readRaw(R.raw.log_page);
		settings.viewerTemplate = readRaw(R.raw.motion_page);
		settings.footer = readRaw(R.raw.footer);
		settings.buttons = readRaw(R.raw.buttons);

		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// The supported focus modes, the current focus mode, the picture sizes and the current
		// picture size are copied into the settings; selectedSize later caps the full JPEG and
		// applyMaxPictureSize sends it back to the camera.
		settings.colorEffects = parameters.getSupportedFocusModes();
		settings.sectionText = parameters.getFocusMode();
		settings.supportedSizes = parameters.getSupportedPictureSizes();
		settings.selectedSize = parameters.getPictureSize();
		camera.setPreviewCallback(this);

		// Started last, after every settings field above is filled.
		webServer = new WebServer(this, settings, frameData);
		webServer.start();
	}

	String readRaw(int id) {
		try (InputStream is = getResources().openRawResource(id)) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			EventLog.logException("SpyWebCam", "Error reading page template", e);
			return "";
		}
	}

	public ServerSettings getWebserverOptions() {
		return settings;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure to attach the display is only logged; the preview is started anyway.
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			EventLog.logException("SpyWebCam", "Error showing camera preview", e);
		}
		camera.startPreview();
		running = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// running drops before the preview stops, so isRunning turns false first.
		running = false;
		camera.stopPreview();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Takes the frame as the new picture once frameDelay seconds have passed since the last one.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long now = new Date().getTime();
		// A frame is dropped when the app has expired, when frameDelay is -1, or when it comes too
		// soon: with frameDelay 5 and the last picture at 10000 ms, a frame at 14999 ms is skipped
		// and one at 15000 ms is taken; frameDelay 0 takes every frame.
		if (SpyWebCam.isExpired() || settings.frameDelay == -1 || now - lastPictureTime < settings.frameDelay * 1000L)
			return;
		lastPictureTime = now;
		// The preview size is read for each frame, since the data's length and layout depend on
		// it.
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap bitmap = Bitmap.createBitmap(decodeNV21(data, size.width, size.height),
				size.width, size.height, Bitmap.Config.ARGB_8888);
		// Without a selected picture size the full JPEG keeps the preview size.
		int maxWidth = settings.selectedSize == null ? size.width : settings.selectedSize.width;
		int maxHeight = settings.selectedSize == null ? size.height : settings.selectedSize.height;
		// kept, not recycled: unscaled, the resized bitmap is the frame itself
		byte[] fullJpeg = new ImageResizer(bitmap).resize(maxWidth, maxHeight, true, true);
		ImageResizer small = new ImageResizer(bitmap);
		byte[] smallJpeg = small.resize(SMALL_WIDTH, SMALL_HEIGHT, true, true);
		// compare gets the previous small bitmap, which is still null on the first frame, before
		// the lock below replaces and recycles it; the new small bitmap becomes the base for the
		// next comparison.
		double change = motionDetector.compare(frameData.bitmap, small.getResized(), true, motionMapFile.getPath());
		// The FrameData fields, the change and the timestamp are swapped together under the lock
		// that savePictures also takes, so a save never mixes two frames.
		synchronized (this) {
			// The old bitmaps are recycled only after compare has finished with them.
			if (frameData.previewBitmap != null)
				frameData.previewBitmap.recycle();
			if (frameData.bitmap != null)
				frameData.bitmap.recycle();
			frameData.previewBitmap = bitmap;
			frameData.bitmap = small.getResized();
			frameData.fullJpeg = fullJpeg;
			frameData.smallJpeg = smallJpeg;
			try {
				// When no map file exists, frameData.jpeg keeps its earlier value.
				if (motionMapFile.exists())
					frameData.jpeg = Files.readAllBytes(motionMapFile.toPath());
			} catch (IOException e) {
				EventLog.logException("SpyWebCam", "Error reading motion map", e);
			}
			changePercentage = change;
			pictureTakenTimestamp = new Date(lastPictureTime);
		}
		// Motion means a change strictly above zoomFactor, which setMDThreshold sets; with a
		// threshold of 5.0, a change of exactly 5.0 neither saves nor notifies.
		if (settings.keepPictures || (settings.recordPicturesWhenMotionDetected && change > settings.zoomFactor))
			savePictures();
		if (change > settings.zoomFactor)
			notifyMotion(change);
	}

	/**
	 * The sound on the device and the e-mail, each at most once a minute. Both run in a thread of
	 * their own: the sound blocks while it plays, the e-mail waits for the mail service.
	 */
	void notifyMotion(double change) {
		long now = new Date().getTime();
		// Strictly more than 60000 ms must pass, so a second motion exactly 60000 ms after the
		// first is still silent.
		if (settings.playNotificationSoundOnDevice && now - lastSoundTime > 60000) {
			lastSoundTime = now;
			// lastSoundTime is set before the thread starts, so motion in the next frames is held
			// back even while the sound is still playing.
			new Thread() {
				public void run() {
					soundPlayer.play(R.raw.notification, getContext());
				}
			}.start();
		}
		// An e-mail needs the flag and a non-empty previewText, which is sent as the email field.
		if (settings.sendNotificationEmails && settings.previewText.length() > 0 && now - lastEmailTime > 60000) {
			lastEmailTime = now;
			final String postData;
			try {
				// The ratio is rounded to two decimals: 63.4567 gives Math.round 6346, which as a
				// float divided by 100 is 63.46.
				postData = "email=" + URLEncoder.encode(settings.previewText, "UTF-8")
						+ "&time=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(pictureTakenTimestamp), "UTF-8")
						+ "&changeRatio=" + (float) Math.round(change * 100) / 100;
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this branch is not expected to run.
				return;
			}
			new Thread() {
				public void run() {
					// notificationUrl was read once in init; the answer is checked only for an
					// ERROR: prefix, which is logged.
					String answer = new HttpFetcher().request(notificationUrl, postData);
					if (answer.startsWith("ERROR: "))
						EventLog.logError("SpyWebCam", "Notification e-mail not sent: " + answer);
				}
			}.start();
		}
	}

	/**
	 * NV21: a full-size luma plane, then interleaved V and U for each 2x2 block.
	 */
	static int[] decodeNV21(byte[] data, int width, int height) {
		// The result holds one opaque ARGB int per pixel, and data must hold at least
		// width*height*3/2 bytes.
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Rows 2k and 2k+1 share one chroma row after the luma plane: with width 4 and height
			// 2, luma fills bytes 0 to 7 and both rows read chroma from byte 8.
			int uv = width * height + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				int luma = data[y * width + x] & 0xff;
				// x & ~1 rounds x down to even, so both pixels of a pair read V at the even offset
				// and U right after it; in that example, x 3 reads V at 10 and U at 11.
				int v = (data[uv + (x & ~1)] & 0xff) - 128;
				int u = (data[uv + (x & ~1) + 1] & 0xff) - 128;
				// The factors are scaled by 1024 and shifted back by 10 bits; chroma of 128
				// becomes 0 after the subtraction, so all channels equal the luma, and 60 gives
				// grey 60.
				int r = clamp(luma + ((1436 * v) >> 10));
				int g = clamp(luma - ((352 * u + 731 * v) >> 10));
				int b = clamp(luma + ((1815 * u) >> 10));
				// clamp keeps each channel within 0 to 255, so the shifts cannot spill into the
				// neighbouring channels.
				argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return argb;
	}

	static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	/**
	 * Saves the current picture into the archive as name.jpg, name_s.jpg and name_xs.jpg.
	 */
	public synchronized void savePictures() {
		// Nothing is saved before the first accepted frame.
		if (frameData.fullJpeg == null)
			return;
		// Names have one-second resolution, so pictures taken within the same second share a name
		// and Files.write replaces the earlier files.
		String name = new SimpleDateFormat("'pic_'yyyy_MM_dd_HH_mm_ss", Locale.US).format(pictureTakenTimestamp);
		try {
			Files.write(new File(settings.headerHtml, name + ".jpg").toPath(), frameData.fullJpeg);
			// The _s picture is encoded from the full preview bitmap at save time; it is not kept
			// for each frame.
			Files.write(new File(settings.logTemplate, name + "_s.jpg").toPath(),
					new ImageResizer(frameData.previewBitmap).resize(MEDIUM_WIDTH, MEDIUM_HEIGHT, true, true));
			Files.write(new File(settings.indexTemplate, name + "_xs.jpg").toPath(), frameData.smallJpeg);
			EventLog.log("Picture saved: " + name);
		} catch (IOException e) {
			// A write failure is logged, and files written before it stay in place.
			EventLog.logException("SpyWebCam", "Error saving picture " + name, e);
		}
	}

	public double getChangePercentage() {
		return changePercentage;
	}

	public Date getPictureTakenTimestamp() {
		return pictureTakenTimestamp;
	}

	public void setUpdatePictureFrequencySec(int seconds) {
		settings.frameDelay = seconds;
	}

	public void setMDThreshold(float threshold) {
		settings.zoomFactor = threshold;
	}

	public void setKeepPictures(boolean keepPictures) {
		settings.keepPictures = keepPictures;
	}

	public void setRecordPicturesWhenMotionDetected(boolean record) {
		settings.recordPicturesWhenMotionDetected = record;
	}

	public void applyFocusMode() {
		Camera.Parameters parameters = camera.getParameters();
		// The focus mode stored in settings.sectionText is the one sent to the camera.
		parameters.setFocusMode(settings.sectionText);
		camera.setParameters(parameters);
	}

	public void applyMaxPictureSize() {
		// Without a selected size the camera keeps its own picture size.
		if (settings.selectedSize == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(settings.selectedSize.width, settings.selectedSize.height);
		camera.setParameters(parameters);
	}

	public void stopWebServer() {
		webServer.shutdown();
	}

	public void finishActivity() {
		// Activity.finish is posted to the UI thread, so this can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}
}
