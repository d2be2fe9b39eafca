/*
 * Acts as the device for the app but does less than Android. Preferences come from name=value
 * arguments. The battery always reads 80 of 100. Free external storage is the host's usable space,
 * capped at Integer.MAX_VALUE blocks. The camera shows still images, one every frame_ms, cycling
 * through them in sorted file-name order.
 */
package de.alsanor.SpyWebCamStandard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the Android device (the app's host), not part of the app. It does what Android does
 * for the app and no more: sets the preferences given as name=value arguments (as a user would in
 * Settings), launches SpyWebCam under Robolectric, hands it the preview surface, keeps the main
 * looper running and feeds the camera (Robolectric's ShadowCamera) with preview frames made from the
 * images of the folder named by frames=DIR (default stubs/frames), one image after another every
 * frame_ms=N milliseconds (default 1000). Its speaker is Robolectric's media player; the mail service
 * is MailStandIn, writing to mailbox=FILE (default target/mailbox.txt). It exits once the app
 * finishes (/cmd?shutdownApp=1).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static void main(String[] args) throws Exception {
		String mailbox = "target/mailbox.txt";
		for (String arg : args)
			if (arg.startsWith("mailbox="))
				mailbox = arg.substring(8);
		MailStandIn mail = new MailStandIn(new File(mailbox));
		System.out.println("Mail service stand-in: " + mail.getUrl() + ", mailbox " + mailbox);
		// Robolectric loads this class again in its own class loader: the arguments go by a property.
		System.setProperty("apphost.args", "notification_url=" + mail.getUrl() + "\n" + String.join("\n", args));
		Result result = new JUnitCore().run(AppHost.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File frames = new File("stubs/frames");
		long frameMillis = 1000;
		SharedPreferences.Editor prefs = PreferencesActivity.getPreferences(app).edit();
		for (String arg : System.getProperty("apphost.args", "").split("\n")) {
			String[] kv = arg.split("=", 2);
			if (kv.length < 2 || kv[0].equals("mailbox"))
				continue;
			if (kv[0].equals("frames"))
				frames = new File(kv[1]);
			else if (kv[0].equals("frame_ms"))
				frameMillis = Long.parseLong(kv[1]);
			else if (kv[1].equals("true") || kv[1].equals("false"))
				prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else
				prefs.putString(kv[0], kv[1]);
		}
		prefs.commit();
		long freeBlocks = Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) freeBlocks, (int) freeBlocks, (int) freeBlocks);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));

		List<BufferedImage> images = new ArrayList<BufferedImage>();
		File[] files = frames.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			BufferedImage image = ImageIO.read(file);
			if (image != null)
				images.add(image);
		}

		// the speaker: Robolectric's media player, with every sound playable
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> System.out.println("Speaker: a sound plays"));

		SpyWebCam activity = Robolectric.buildActivity(SpyWebCam.class).setup().get();
		CameraPreviewSurface surface = activity.cameraView;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		System.out.println("SpyWebCam is running: " + surface.getWebserverOptions().getUrl()
				+ " (on this machine http://localhost:" + surface.getWebserverOptions().port + "/)");

		Camera camera = surface.camera;
		for (int i = 0; !activity.isFinishing(); i++) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			shadowOf(camera).invokePreviewCallback(toNV21(images.get(i % images.size()), size.width, size.height));
			shadowOf(Looper.getMainLooper()).idle();
			// Unlike on a device, the main looper runs only when it is idled here, every 100 ms,
			// so work posted to it can wait up to that long.
			for (long t = 0; t < frameMillis && !activity.isFinishing(); t += 100) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		System.out.println("SpyWebCam has finished.");
	}

	/** Scales the image to the preview size and encodes it as the camera does: NV21. */
	static byte[] toNV21(BufferedImage image, int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(image, 0, 0, width, height, null);
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int rgb = scaled.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				nv21[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
				if ((x & 1) == 0 && (y & 1) == 0) {
					int uv = width * height + (y >> 1) * width + x;
					nv21[uv] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
					nv21[uv + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
				}
			}
		return nv21;
	}
}
