/*
 * Fills the viewer template with the refresh interval and the current change ratio, and records
 * when this happened in the static lastRenderTime.
 */
package de.alsanor.SpyWebCamStandard.server;

import static de.alsanor.SpyWebCamStandard.server.ResponseHeaders.buildHeader;

import java.util.Date;

public class ChangeRatioPage {
    
    public static long lastRenderTime = 0;

    public String render(ServerSettings serverSettings, double changeRatio) {
        lastRenderTime = new Date().getTime();
        String str = buildHeader("text/html", null) + serverSettings.viewerTemplate;
        // A frameDelay of -1 becomes 100000 seconds. The ratio is rounded to two decimals, so
        // 3.14159 becomes 3.14.
        str = str.replace("$updateFrequencySec$", "" + ((serverSettings.frameDelay == -1) ? 100000 : serverSettings.frameDelay))
        .replace("$changePercentage$", String.valueOf((double)(Math.round(changeRatio * 100))/100));
        return str;
    }

}
