package com.floatview.permission.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Stand-in for the float-window permission library: answers from the system's overlay
 * permission ("draw over other apps") and opens its settings page to ask for it.
 */
public class FloatPermissionUtils {

    public static boolean checkPermission(Context context) {
        // Before API 23 the manifest's SYSTEM_ALERT_WINDOW is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
