/*
 * Stand-in for AppInitializer of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not the app's com.lorririo.application.AppInitializer): the SDK's start-up with its
 * service. Plain stand-in: it does nothing.
 */
package com.lorririo.sjd.integral;

import android.content.Context;

public class AppInitializer {

	public static void init(Context context) {
	}
}
