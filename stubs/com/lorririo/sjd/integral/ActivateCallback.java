/*
 * Stand-in for ActivateCallback of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): would take the answer to an ACTIVATE report. Plain stand-in: no answer
 * comes (see DownloadManager).
 */
package com.lorririo.sjd.integral;

public class ActivateCallback {

	public ActivateCallback(ShowJdActivity activity) {
	}
}
