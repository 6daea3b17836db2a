/*
 * Stand-in for CacheClearThread of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): started when today's cached offers are to be shown first; it hands them
 * to the page (offerId, then message 40000).
 */
package com.lorririo.sjd.integral;

public class CacheClearThread extends Thread {
	private final ShowJdActivity activity;

	public CacheClearThread(ShowJdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.offerId = this.activity.cachedJson;
		this.activity.handler.sendEmptyMessage(40000);
	}
}
