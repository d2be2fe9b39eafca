/*
 * Main activity that sets up the camera preview surface and shows the address under which its web
 * server can be reached. onCreate reads the version, decides the Standard flag from the Java
 * package name, records the start time, initialises the camera view with the storage directory and
 * takes a wake lock that is released in onDestroy. The static versionName, standard and startTime
 * are shared with other classes, and isExpired depends on onCreate having set them. The battery
 * receiver is registered in onResume and unregistered in onPause, so the two calls always pair up.
 */
package de.alsanor.SpyWebCamStandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import de.alsanor.SpyWebCamStandard.util.BatteryMonitor;
import de.alsanor.SpyWebCamStandard.util.EventLog;
import de.alsanor.SpyWebCamStandard.preferences.PreferencesActivity;

import java.io.File;
import java.util.Date;

public class SpyWebCam extends Activity {
    /**
     * Filled in onCreate from the package info. It stays null if the lookup fails, and it is also
     * read for the HTTP user agent.
     */
    public static String versionName = null;
    public static boolean standard = false; // will be read in onCreate
    /**
     * Epoch milliseconds set in onCreate; isExpired measures elapsed time from it.
     */
    public static long startTime = 0;

    CameraPreviewSurface cameraView;
    PowerManager.WakeLock wakeLock;

    BatteryMonitor batteryMonitor = new BatteryMonitor();

    /**
     * Returns the path of a "SpyWebCamOriginal" subfolder inside the first available app-specific
     * external files directory, falling back to getDefaultDir. Only the path is built here; no
     * directory is created.
     */
    public static String getStorageDir(Context context) {
        if (context == null)
            return null;
        File[] externalPaths = ContextCompat.getExternalFilesDirs(context, null);
        if (externalPaths == null || externalPaths.length == 0)
            return getDefaultDir();
        // Entries can be null for storage that is not currently available, so the loop returns on
        // the first non-null one.
        for(File dir: externalPaths) {
            if(dir != null) {
                dir = new File(dir, "SpyWebCamOriginal");
                return dir.getPath();
            }
        }
        return getDefaultDir();
    }

    /**
     * Only a Standard build can expire: 100 * 60000 = 6,000,000 ms, so a run started at time t
     * reports true from t + 6,000,001 ms. In a Pro build this always returns false.
     */
    public static boolean isExpired() {
        return(standard &&
                (new java.util.Date().getTime() - startTime) > 100 * 60000l);
    }

    /**
     * Fallback path under the public external storage root, used when no app-specific directory is
     * available.
     */
    public static String getDefaultDir() {
        return android.os.Environment.getExternalStorageDirectory() +
                        "/SpyWebCamOriginal";
    }

    /**
     * Reads the URL from cameraView, so it must not run before cameraView.init. It refreshes the
     * address label each time the dialog is shown.
     */
    void showIpDialog() {
        ((TextView) findViewById(R.id.TextView02)).setText(cameraView
                .getWebserverOptions().getUrl());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "Lumivex SpyWebCam ";
        if(standard) msg += "Standard ";
        msg += versionName + "\n";
        if (standard)
            msg += "(The Standard version is limited to 100 minutes)\n";
        msg += "\nYou can access SpyWebCam through a web browser. Enter this address: "
                + cameraView.getWebserverOptions().getUrl() + "\n\n";
        if ("BlackBerry".equals(Build.BRAND))
            msg += "You can find out the IP address of your device in Blackberry Settings >> Info >> Choose 'Network' >> IPv4.\n\n";
        msg += "Both your mobile device and your PC must be in the same network (WiFi or LAN).\n\n"
                + "If you want to access SpyWebCam from outside your local LAN, you may have to use DynDNS.\n\n"
                + "Do not use to spy on people!\n\n"
                + "If possible, connect your phone to a charger to avoid fast battery drain.\n\n";
        // Because the dialog is not cancelable, the back key does not dismiss it; only OK closes
        // it.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PackageManager packageManager = getPackageManager();
        try {
            // Looks up a fixed package name. If that lookup fails, versionName stays null and the
            // title label shows "null".
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "de.alsanor.SpyWebCamStandard", 0);
            versionName = packageInfo.versionName;
        } catch (final NameNotFoundException e) {
            e.printStackTrace();
        }

        // Standard versus Pro is decided from this class's Java package name, not from the
        // installed application ID.
        String packageName = getClass().getPackage().getName();
        standard = (packageName.endsWith("Lite") || packageName
                .endsWith("Standard"));
        // Set on every onCreate, so a recreated activity restarts the time limit.
        startTime = new Date().getTime();

        setContentView(R.layout.main);

        cameraView = findViewById(R.id.SurfaceView01);
        // Must come before the getWebserverOptions calls below, which depend on the initialised
        // view.
        cameraView.init(this, getStorageDir(this));

        ((TextView) findViewById(R.id.TextView01))
                .setText("Lumivex SpyWebCam " + (standard ? " Standard " : "Pro ")
                        + versionName);
        ((TextView) findViewById(R.id.TextView02)).setText(cameraView
                .getWebserverOptions().getUrl());

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on but dimmed, turns it on when acquired, and resets the user-activity
        // timer on release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "SpyWebCam.WakeLock2");
        // Acquired without a timeout and held until onDestroy releases it.
        wakeLock.acquire();

        EventLog.log("SpyWebCam " + versionName + " started");
        showIpDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Guards against onDestroy running when onCreate failed before the lock was created.
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for this menu's own two items; other items are delegated to the
        // superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.ip_address:
                showIpDialog();
                break;
            case R.id.settings:
                startActivity(new Intent(getApplicationContext(),
                        PreferencesActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        batteryMonitor.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering here delivers the current
        // level at once.
        batteryMonitor.register(this);
    }
}
