/*
 * Mutable, publicly writable holder of web server state: port, display flags, authentication
 * credentials, HTML templates and camera capabilities. Other code sets the fields directly. The
 * helpers format a camera size as text and select a size by matching that text.
 */
package de.alsanor.SpyWebCamStandard.server;

import android.hardware.Camera;

import de.alsanor.SpyWebCamStandard.util.NetworkInfo;

import java.util.List;

public class ServerSettings {

	public int port;
	public int frameDelay = 2;		
	public String footer;
	public String buttons;
	public boolean keepScreenOn = false;
	public boolean lockScreen = false;
	public float zoomFactor = 1.0f;	
	public boolean useFullScreen = false;
	public boolean hideStatusBarUnlocked = false;
	public boolean hideStatusBarLocked = false;
	public long startTime = 0;
	public long frameCount = 0;
	public int rotation = 90;
	
	public boolean requireAuthentication;
	public String userName;
	public String password;

	public boolean keepPictures;
	public boolean recordPicturesWhenMotionDetected;
	public boolean sendNotificationEmails;
	public boolean playNotificationSoundOnBrowser;
	public boolean playNotificationSoundOnDevice;
	
	public String sectionTitle;
	public String sectionText;
	public String headerHtml;
	public String indexTemplate;
	public String pageTemplate;
	public String previewText;
	public String statusText;
	public String titleText;
	public String helpText;
	public String logTemplate;
	public String viewerTemplate;
	
	public List<Camera.Size> supportedSizes;
	public List<String> colorEffects; 
	public Camera.Size selectedSize;
	
	public static String formatSize(Camera.Size size)
	{
		// A null size prints "?x?" instead of throwing.
		if(size == null) return "?x?";
		return size.width+" x "+size.height;		
	}

	public String getUrl()
	{
		String ip = NetworkInfo.getIpAddress();
		if((ip == null) || (ip.length() == 0))
			ip = "<your-ip-address>";
		return "http://"+ip+":"+port;
	}
	
	/**
	 * Compares the input against formatSize output, such as "640 x 480". If nothing matches,
	 * selectedSize keeps its old value; if several match, the last one wins.
	 */
	public void selectSize(String sizeString) {
		// With no size list nothing can match, so the current selection is kept.
		if(supportedSizes == null) return;
		
		// check which one is accepted
		sizeString = sizeString.replace('+', ' ');
		for(Camera.Size size : supportedSizes) {
			if(sizeString.equals(formatSize(size)))
				selectedSize = size;				
		}
	}

}
