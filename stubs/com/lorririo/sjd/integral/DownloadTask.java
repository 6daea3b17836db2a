/*
 * Stand-in for DownloadTask of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not com.lorririo.http.DownloadTask nor com.lorririo.model.DownloadTask): would
 * download an offered app. Plain stand-in: nothing is downloaded, none is ever running, and the
 * callback is never told.
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import com.lorririo.sjd.model.DownloadInfo;

public class DownloadTask {

	public DownloadTask(Context context, DownloadInfo app) {
	}

	public static boolean isRunning(String id) {
		return false;
	}

	public void setCallback(DownloadListener callback) {
	}

	public void execute(String... urls) {
	}
}
