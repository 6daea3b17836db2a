/*
 * Stand-in for DownloadManager of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not android.app.DownloadManager): reports ad actions (click, download, show,
 * activate) to the service, which credits points to the listener. The service is not in the tree:
 * the stand-in logs the action, reports nothing, and so never calls the listener.
 */
package com.lorririo.sjd.integral;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorririo.sjd.callback.JdAddScoreListener;
import com.lorririo.sjd.model.DownloadInfo;

public class DownloadManager {
	static JdAddScoreListener listener;

	public static void setListener(Context context, JdAddScoreListener scoreListener) {
		listener = scoreListener;
	}

	public static void execute(Context context, String data, int action, DownloadInfo app,
			Handler handler, String extra, ActivateCallback callback) {
		Log.d(JdAdManager.LOG, "action " + action + ": " + app.getPackageName() + " " + app.getName());
	}
}
