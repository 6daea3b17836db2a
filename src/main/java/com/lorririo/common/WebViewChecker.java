package com.lorririo.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class WebViewChecker {

    private static Boolean cachedResult;

    /**
     * The first decided answer is cached for the life of the process. A null context returns false
     * without caching, so a later call that has a context still performs the check. Below Lollipop
     * the answer is always false.
     */
    public static boolean isNewWebView(final Context context) {
        if (cachedResult != null) {
            return cachedResult;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (context == null) {
                return false;
            }
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                // Only WebView builds above this version code count as new
                if (packageInfo.versionCode <= 246011700) {
                    return cachedResult = Boolean.FALSE;
                } else {
                    return cachedResult = Boolean.TRUE;
                }
            } catch (PackageManager.NameNotFoundException nafe) {
                return cachedResult = Boolean.FALSE;
            } catch (Exception | Error excpt) {
                return cachedResult = Boolean.TRUE;
            }
        }
        return cachedResult = Boolean.FALSE;
    }
}
