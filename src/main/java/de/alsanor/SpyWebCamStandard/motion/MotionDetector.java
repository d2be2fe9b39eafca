/*
 * Measures motion between two bitmaps over their shared top-left area. It takes the squared RGB
 * distance per pixel, then a 3x3 weighted sum (centre 4, edges 2, corners 1), and counts interior
 * pixels whose sum exceeds 100000 as hot spots. The result is the hot-spot share of all w*h pixels
 * as a percentage. Buffers are reused while the size is unchanged, and one lock serialises compare
 * and reset. An optional heat map can be written as a JPEG.
 */
package de.alsanor.SpyWebCamStandard.motion;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MotionDetector {
	int[][] diffMap;
	int width, height;
	int[] pixelsA, pixelsB;
	Bitmap diffBitmap;

	Object lock = new Object();

	/**
	 * Returns 0.0 to 100.0, or 0.0 for null input. For 320x240 = 76800 pixels, 768 hot spots give
	 * 1.0.
	 */
	public double compare(final Bitmap a, final Bitmap b, boolean saveAsJpeg, String filename) {
		if (a == null || b == null)
			return 0.0;

		synchronized (lock) {
			int w0 = a.getWidth();
			int w1 = b.getWidth();
			int w = (w0 < w1) ? w0 : w1;

			int h0 = a.getHeight();
			int h1 = b.getHeight();
			int h = (h0 < h1) ? h0 : h1;

			// Reallocates when the size changes or after reset has nulled the buffers; pixelsB is
			// always created together with pixelsA.
			if (diffMap == null || diffBitmap == null || pixelsA == null ||
					height != h || width != w) {
				diffMap = new int[w][h];
				diffBitmap = Bitmap.createBitmap(w, h,
						Bitmap.Config.ARGB_8888);
				pixelsA = new int[w * h];
				pixelsB = new int[w * h];
			}

			this.width = w;
			this.height = h;

			// compute squared difference to previous image
			a.getPixels(pixelsA, 0, w, 0, 0, w, h);
			b.getPixels(pixelsB, 0, w, 0, 0, w, h);

			int idx = 0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					final int ca = pixelsA[idx];
					final int cb = pixelsB[idx];

					idx++;

					// Ranges from 0 to 3 * 255² = 195075.
					diffMap[x][y] = colorDistance(ca, cb);
				} // for x

			// recognize movement hot spots
			int hotSpotCount = 0;

			idx = 0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int c = 0;

					// Border pixels stay black and are never counted, but they still count in the
					// w*h divisor.
					if ((x != 0) && // not on border
							(y != 0) && (x != w - 1) && (y != h - 1)) {
						// The weights sum to 16, so the maximum is 16 * 195075 = 3,121,200, which
						// fits in an int.
						int d = (diffMap[x][y] << 2)
								+ (diffMap[x + 1][y] << 1)
								+ (diffMap[x][y + 1] << 1)
								+ (diffMap[x - 1][y] << 1)
								+ (diffMap[x][y - 1] << 1)
								+ diffMap[x + 1][y + 1] + diffMap[x + 1][y - 1]
								+ diffMap[x - 1][y + 1] + diffMap[x - 1][y - 1];

						// Dividing by 256 means any d above 100000 gives at least 390, which is
						// clamped to 255. Hot spots are therefore always full red, while other
						// pixels get a scaled blue.
						int intensity = d >> 8;
						if (intensity > 255)
							intensity = 255;

						if (d > 100000) {
							hotSpotCount++;
							c = Color.rgb(intensity, 0, 0);
						} else
							c = Color.rgb(0, 0, intensity);

					} // if not on border

					// pixelsA can be overwritten here because diffMap already holds every
					// difference.
					if(saveAsJpeg)
						pixelsA[idx] = c;
					idx++;
				} // for x

			// Write errors are only printed, and the percentage is still returned.
			if (saveAsJpeg) {
				diffBitmap.setPixels(pixelsA, 0, w, 0, 0, w, h);
				try {
					FileOutputStream fos = new FileOutputStream(filename);
					diffBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.close();
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}

			return (hotSpotCount * 100.0 / w / h);
		} // synchronized
	} // compare

	int colorDistance(int ca, int cb) {
		int dr = Color.red(ca) - Color.red(cb);
		int dg = Color.green(ca) - Color.green(cb);
		int db = Color.blue(ca) - Color.blue(cb);
		return dr * dr + dg * dg + db * db;
	}

	/**
	 * Leaves diffBitmap non-null but recycled; because diffMap and pixelsA become null, the next
	 * compare reallocates everything.
	 */
	public void reset() {
		synchronized (lock) {
			if (diffBitmap != null) {
				diffBitmap.recycle();
			}
			pixelsA = pixelsB = null;
			diffMap = null;
		}
	}
}
