/*
 * Tracks the battery charge as a percentage in a static field, updated by a broadcast receiver.
 * register and unregister must be called in pairs on the same activity.
 */
package de.alsanor.SpyWebCamStandard.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryMonitor {
    /**
     * Shared across all instances; it is 0 until the first broadcast arrives.
     */
    public static int level = 0;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer percentage: a raw level of 37 on a scale of 50 gives 3700 / 50 = 74.
                level = rawlevel * 100 / scale;
            }
        }
    };

    public void register(Activity activity) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(receiver, filter);
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(receiver);
    }
}
