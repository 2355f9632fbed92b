package com.lorvovia.clock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens the system screens where the user grants overlay and write-settings access. The request
 * codes match those that MainActivity and SensorAndClockSelect check in onActivityResult.
 */
public class CheckPermissions {

    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 1;
    private static final int MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 2;

    @TargetApi(Build.VERSION_CODES.M)
    public void checkDrawPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, MY_PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkWritePermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
    }
}
