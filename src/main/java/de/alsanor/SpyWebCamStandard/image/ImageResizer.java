/*
 * Scales a source bitmap to fit inside a maximum box while keeping its aspect ratio, and returns
 * the result as a quality-80 JPEG. Each resize call can either keep the scaled bitmap for
 * getResized or recycle it straight away. recycle frees the source, after which resize must not be
 * called.
 */
package de.alsanor.SpyWebCamStandard.image;

import android.graphics.Bitmap;

import de.alsanor.SpyWebCamStandard.util.EventLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageResizer {
	Bitmap source;
	Bitmap resized;
	
	public ImageResizer(final Bitmap source) {
		this.source = source;
	}
	
	/**
	 * Returns null before the first resize. After a resize it returns the scaled bitmap, which is
	 * already recycled unless keepResizedBitmap was true.
	 */
	public Bitmap getResized() {
		return resized;
	}

	public byte[] resize(int maxWidth, int maxHeight, boolean noUpscaling,
            boolean keepResizedBitmap) {
        if(source == null) return null;
		
		final int originalWidth = source.getWidth();
        final int originalHeight = source.getHeight();

        final double sx = maxWidth / (double)originalWidth;
        final double sy = maxHeight / (double)originalHeight;
        // The smaller ratio makes both sides fit. Fitting 640x480 into 320x320 gives sx = 0.5 and
        // sy ≈ 0.667, so the scale is 0.5 and the result is 320x240.
        double scale = sx < sy ? sx : sy;
        
        // With noUpscaling, 320x240 fitted into 640x640 stays 320x240 instead of growing to
        // 640x480.
        if (noUpscaling && (scale > 1.0))
        	scale = 1.0;
        
        // The cast truncates, so a very small scale can give 0; createScaledBitmap then throws,
        // and the catch below returns null.
        final int targetWidth = (int)(originalWidth * scale);
        final int targetHeight = (int)(originalHeight * scale);
        
        System.gc();
		
        try {
            resized = Bitmap.createScaledBitmap(
            		source, targetWidth, targetHeight, true);
        }
        catch(final Throwable ex) {
            EventLog.logException("SpyWebCam", "ImageResizer: Error occurred creating new bitmap", ex);
            return null;
        }
        
        final ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        try {
        	resized.compress(
        			Bitmap.CompressFormat.JPEG, 80, jpegStream);
			jpegStream.close();
        } catch (final FileNotFoundException e) {
			EventLog.logException("SpyWebCam", "ImageResizer: error compressing image", e);
        	e.printStackTrace();
        	return null;
		} catch (final IOException e) {
			EventLog.logException("SpyWebCam", "ImageResizer: error compressing image", e);
        	e.printStackTrace();
        	return null;
		}
        
        // When the bitmap is kept, the caller owns it and must recycle it.
        if(!keepResizedBitmap)
        	resized.recycle();
        
        return jpegStream.toByteArray();
	}

    public void recycle() {
        if(source != null)
            source.recycle();
    }
}
