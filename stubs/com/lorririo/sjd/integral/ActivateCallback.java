/*
 * Stand-in for ActivateCallback of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): takes the answer to an ACTIVATE report. The service that credits points is
 * not in the tree (see DownloadManager), so no answer comes and it has nothing to do.
 */
package com.lorririo.sjd.integral;

public class ActivateCallback {

	public ActivateCallback(ShowJdActivity activity) {
	}
}
