/*
 * Application base that maps in-app URIs to activities and tracks the app's activities to raise
 * start, stop, pause and resume hooks for subclasses. resolveIntent looks up the URI host in the
 * RouteTable from getRouteConfig and marks the intent with login and fragment extras. Activities
 * report their lifecycle here. The counts go up at once and come down through the main-thread
 * handler.
 */
package com.lorririo.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorririo.application.route.RouteEntry;
import com.lorririo.application.route.RouteTable;

import java.util.Locale;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    private static boolean debuggable;

    /**
     * 应用是否在存活状态 (1 start -1 stop).
     */
    private static int startedCount;

    /**
     * 应用是否在前台 (1 resume -1 pause).
     */
    private static int resumedCount;

    /**
     * Message 1 means an activity was destroyed. Message 2 means a pause, and it is turned into
     * message 3 after 100 ms. A count reaches 0 only when every activity is destroyed, or when
     * none has resumed within that delay.
     */
    private static Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if ((msg.what == 1) && (--BaseApplication.startedCount == 0)) {
                BaseApplication.getInstance().onAppStopped();
            }
            if (msg.what == 2) {
                // The delay lets the next activity's resume raise resumedCount first. For example,
                // A pauses with the count at 1 and B resumes to 2; the delayed decrement leaves 1,
                // so onAppPaused is not called.
                sendEmptyMessageDelayed(3, 100);
            }
            if ((msg.what == 3) && (--BaseApplication.resumedCount == 0)) {
                BaseApplication.getInstance().onAppPaused();
            }
        }
    };

    private RouteConfig routeConfig;

    private void initStatics() {
        instance = this;

        // Tests the manifest's FLAG_DEBUGGABLE bit on the application flags.
        debuggable = 0 != (getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public Intent resolveIntent(Intent intent) {
        Uri route = intent.getData();
        if (route == null) {
            return intent;
        }

        // Only URIs with this app's scheme are routed; all others return unchanged.
        if(route.getScheme() == null) {
            return intent;
        }

        if(!route.getScheme().equals(getScheme())) {
            return intent;
        }

        RouteConfig config = getRouteConfig();
        if (config == null) {
            return intent;
        }

        RouteTable routes = config.getRoutes();
        if (routes == null) {
            return intent;
        }

        String hostname = route.getHost();
        if (TextUtils.isEmpty(hostname)) {
            return intent;
        }

        RouteEntry routeItem = routes.find(hostname.toLowerCase(Locale.getDefault()));
        if (routeItem == null) {
            return intent;
        }

        // This is set for every route found, so a "true" left from an earlier resolve is
        // overwritten.
        intent.putExtra("_login", routeItem.requiresLogin);

        if (routeItem.fragmentClass != null) {
            // LoaderActivity reads this extra to build the page.
            intent.putExtra("_fragment", routeItem.fragmentClass.getName());
        }

        Class cls = null;

        if (routeItem.activityClass != null) {
            cls = routeItem.activityClass;
        } else {
            // Routes without their own activity open the table's default activity.
            cls = routes.defaultActivity;
        }

        intent.setClass(this, cls);

        return intent;
    }

    public void activityCreated(Activity activity) {
        // Each created activity raises the count, and only the first one triggers onAppStarted.
        if (startedCount++ == 0) {
            onAppStarted();
        }
    }

    public void activityResumed(Activity activity) {
        if (resumedCount++ == 0) {
            onAppResumed();
        }
    }

    public void activityPaused(Activity activity) {
        messageHandler.sendEmptyMessage(2);
    }

    public void activityDestroyed(Activity activity) {
        messageHandler.sendEmptyMessage(1);
    }

    protected RouteConfig createRouteConfig() {
        return new RouteConfig();
    }

    public void onAppStarted() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Statics are set before AppInitializer.init, so getInstance and isDebuggable already work
        // while it runs.
        initStatics();

        AppInitializer.init(this);
    }

    public void onAppResumed() {

    }

    public void onAppPaused() {

    }

    public void onAppStopped() {

    }

    public String getScheme() {
        return getRouteConfig().getScheme();
    }

    public RouteConfig getRouteConfig() {
        // Built lazily on first use, so subclasses override createRouteConfig instead of setting
        // the field.
        if (routeConfig == null) {
            this.routeConfig = createRouteConfig();
        }
        return this.routeConfig;
    }
}
