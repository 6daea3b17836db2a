/*
 * Stand-in for DownloadManager of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not android.app.DownloadManager): reports ad actions to the service, which credits
 * points to the listener. Plain stand-in: there is no service; nothing is reported and the listener
 * is never called.
 */
package com.lorririo.sjd.integral;

import android.content.Context;
import android.os.Handler;

import com.lorririo.sjd.callback.JdAddScoreListener;
import com.lorririo.sjd.model.DownloadInfo;

public class DownloadManager {

	public static void setListener(Context context, JdAddScoreListener scoreListener) {
	}

	public static void execute(Context context, String data, int action, DownloadInfo app,
			Handler handler, String extra, ActivateCallback callback) {
	}
}
