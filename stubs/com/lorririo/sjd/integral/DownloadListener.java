/*
 * Stand-in for DownloadListener of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): told when an offered app has been downloaded. Plain stand-in: the member
 * ShowJdActivity implements.
 */
package com.lorririo.sjd.integral;

import com.lorririo.sjd.model.DownloadInfo;

public interface DownloadListener {

	void onDownloadRequested(String pkg, DownloadInfo app);
}
