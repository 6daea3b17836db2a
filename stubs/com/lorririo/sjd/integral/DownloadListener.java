/*
 * Stand-in for DownloadListener of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): told by DownloadTask when an offered app's APK has been downloaded.
 */
package com.lorririo.sjd.integral;

import com.lorririo.sjd.model.DownloadInfo;

public interface DownloadListener {

	void onDownloadRequested(String pkg, DownloadInfo app);
}
