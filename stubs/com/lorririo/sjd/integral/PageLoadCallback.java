/*
 * Stand-in for PageLoadCallback of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): page "2" waits for the first offers; once they are loaded the page is
 * loaded (message 10), as when they were cached already.
 */
package com.lorririo.sjd.integral;

import com.lorririo.sjd.callback.OfferCallback;

public class PageLoadCallback implements OfferCallback {
	private final ShowJdActivity activity;

	public PageLoadCallback(ShowJdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onOfferLoaded(int offer) {
		this.activity.handler.sendEmptyMessage(10);
	}
}
