/*
 * Groups one frame's bitmaps and its JPEG-encoded byte arrays together.
 */
package de.alsanor.SpyWebCamStandard;

import android.graphics.Bitmap;

public class FrameData {
	public Bitmap bitmap;
	public Bitmap previewBitmap;
	public byte[] jpeg;
	public byte[] fullJpeg;
	public byte[] smallJpeg;
}
