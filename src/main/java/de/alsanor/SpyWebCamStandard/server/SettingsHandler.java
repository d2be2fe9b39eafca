/*
 * Handles the settings form. handle() applies each query parameter to the shared ServerSettings,
 * forwards focus and resolution changes to CameraPreviewSurface, then fills the statusText
 * template. The template receives the current flags, the option lists built by the two helper
 * methods, the battery level and the free storage space. Parameters are applied in the order they
 * appear in the query.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import android.hardware.Camera;
import android.os.Environment;
import android.os.StatFs;

import de.alsanor.SpyWebCamStandard.CameraPreviewSurface;
import de.alsanor.SpyWebCamStandard.util.BatteryMonitor;
import de.alsanor.SpyWebCamStandard.util.TimestampUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SettingsHandler {
    
    /**
     * Builds focus options from colorEffects, marking the one equal to sectionText as selected; it
     * returns empty when no list is available.
     */
    String focusModeOptions(ServerSettings serverSettings) {
        if (serverSettings.colorEffects == null)
            return "";
        StringBuilder    sb = new StringBuilder();
        for(String opt: serverSettings.colorEffects) {
            String s = "";
            if ( opt.equals( serverSettings.sectionText ) )
                s = "selected = 'selected'";
            sb.append( "<option " + s + " value='"+opt+"'>" + opt+ "</option>" );
        }
        return sb.toString();
    }    

    public String handle(String command, ServerSettings serverSettings, CameraPreviewSurface cameraPreviewSurface) throws UnsupportedEncodingException {
        // init response
        String str = buildHeader("text/html", null) + serverSettings.statusText;
        // handle the submitted form
        String savedMessage = "";
        int queryStart = command.indexOf('?');
        if (queryStart > 0) {
        	++queryStart;
            // Parameters are split on "&" without URL decoding, except for the email address.
            for (String parameter : command.substring(queryStart).split("&")) {
                if (parameter.startsWith("focusMode=")) {
                    // substring(10) skips "focusMode=". The stored value is applied to the camera
                    // right away.
                    serverSettings.sectionText = parameter.substring(10);
                    cameraPreviewSurface.applyFocusMode();
                }
                if (parameter.startsWith("resolution=")) {
                    serverSettings.selectSize(parameter.substring(11));
                    cameraPreviewSurface.applyMaxPictureSize();
                }
                // Browsers omit unchecked checkboxes, so the form sends a reset parameter that
                // clears the flag. The checkbox parameter, if present and later in the query, sets
                // it again.
                if ( parameter.startsWith("resetSendNotificationEmails=1") ) {
                	serverSettings.sendNotificationEmails = false;
                }
            	if (parameter.startsWith("sendNotificationEmails=")) {
                    // A value ending in "on" means checked; any other value clears the flag.
                    serverSettings.sendNotificationEmails = parameter.endsWith("on");
                }
                if (parameter.startsWith("notificationEmailAddress"))
                    serverSettings.previewText = URLDecoder.decode(parameter.substring(25), "UTF-8");
                if ( parameter.startsWith("resetPlayNotificationSoundOnBrowser=1") ) {
                	serverSettings.playNotificationSoundOnBrowser = false;
                }
                if (parameter.startsWith("playNotificationSoundOnBrowser="))
                    serverSettings.playNotificationSoundOnBrowser = parameter.endsWith("on");
                if ( parameter.startsWith("resetPlayNotificationSoundOnDevice=1") ) {
                	serverSettings.playNotificationSoundOnDevice = false;
                }
                if (parameter.startsWith("playNotificationSoundOnDevice="))
                    serverSettings.playNotificationSoundOnDevice = parameter.endsWith("on");
                if ( parameter.startsWith("submitButton") )
                	savedMessage = "Changes have been saved.";
            }
        }

        str = str
                .replace("$battery_level$", String.valueOf(BatteryMonitor.level))
                .replace("$send_notification_email_checked$", serverSettings.sendNotificationEmails ? "checked=\"checked\"" : "")
                .replace("$playNotificationSoundOnBrowser_checked$", serverSettings.playNotificationSoundOnBrowser ? "checked=\"checked\"" : "")
                .replace("$playNotificationSoundOnDevice_checked$", serverSettings.playNotificationSoundOnDevice ? "checked=\"checked\"" : "")
                .replace("$notification_email_address$", TimestampUtils.escapeHtml(serverSettings.previewText))
                .replace("$message$", savedMessage)
                .replace("$focusModeOptions$", focusModeOptions(serverSettings))
                .replace("$resolutionOptions$", resolutionOptions(serverSettings));
                

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The block size is cast to long before multiplying to avoid int overflow on large
        // storage.
        long bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
        // 1048576 is 1024*1024. For example, 4096-byte blocks times 262144 free blocks gives 1024
        // MB.
        long megAvailable = bytesAvailable / 1048576;
        str = str.replace("$sdcard_free_mb$", String.valueOf(megAvailable));

        return str;
    }

    /**
     * Lists only sizes wider than 600 and taller than 500. The selected size is matched by its
     * formatted string rather than by object identity.
     */
    String resolutionOptions(ServerSettings serverSettings) {
        if (serverSettings.supportedSizes == null)
            return "";
        StringBuilder    sb = new StringBuilder();
        for(Camera.Size s: serverSettings.supportedSizes) {
            if ( s.width > 600 && s.height > 500 ) {
                String sw = "";
                if ( ServerSettings.formatSize( s ).equals( ServerSettings.formatSize( serverSettings.selectedSize ) ) )
                    sw = "selected = 'selected'";
                sb.append( "<option " + sw + " value='" + ServerSettings.formatSize( s )+ "'>" + ServerSettings.formatSize( s ) + "</option>" );
            }
        }
        return sb.toString();
    }

}
