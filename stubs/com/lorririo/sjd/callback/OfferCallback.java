/*
 * Stand-in for com.lorririo.sjd.callback.OfferCallback of the JD points-wall SDK (missing from the
 * tree): told once the offers have been loaded and cached.
 */
package com.lorririo.sjd.callback;

public interface OfferCallback {

	void onOfferLoaded(int offer);
}
