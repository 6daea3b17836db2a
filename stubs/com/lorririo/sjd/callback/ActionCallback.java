/*
 * Stand-in for com.lorririo.sjd.callback.ActionCallback of the JD points-wall SDK (missing from the
 * tree): how OfferLoadTask hands the loaded offer list to ShowJdActivity.
 */
package com.lorririo.sjd.callback;

public interface ActionCallback {

	/**
	 * @param pkgJson   the offers, passed on to the page unchanged
	 * @param offer     the next start offset, -1 when there are no more
	 * @param status    "light" when the load went well, else the error text
	 */
	void onOfferResult(String pkgJson, boolean success, int offer, String status, String cid,
			boolean startShow);

	void onExtraInfo(boolean haveAny, String extra);
}
