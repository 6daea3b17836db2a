/*
 * Stand-in for PageLoadCallback of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): page "2" waiting for the first offers. Plain stand-in: it does nothing.
 */
package com.lorririo.sjd.integral;

import com.lorririo.sjd.callback.OfferCallback;

public class PageLoadCallback implements OfferCallback {

	public PageLoadCallback(ShowJdActivity activity) {
	}

	@Override
	public void onOfferLoaded(int offer) {
	}
}
