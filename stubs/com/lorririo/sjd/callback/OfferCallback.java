/*
 * Stand-in for com.lorririo.sjd.callback.OfferCallback of the JD points-wall SDK (missing from the
 * tree): told by ShowJdActivity once offers have been cached. Plain stand-in.
 */
package com.lorririo.sjd.callback;

public interface OfferCallback {

	void onOfferLoaded(int offer);
}
