/*
 * Typed form of RouteEntry: the constructor only narrows the class parameters to Fragment and
 * Activity subtypes, then stores them unchanged.
 */
package com.lorririo.application.route;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A route entry whose classes are checked at compile time.
 */
public class Route extends RouteEntry {

    public Route(String host, Class<? extends Fragment> fragmentClass,
                 Class<? extends Activity> activityClass, boolean requiresLogin) {
        super(host, fragmentClass, activityClass, requiresLogin);
    }
}
