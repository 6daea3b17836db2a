/*
 * Stand-in for com.lorririo.sjd.callback.ActionCallback of the JD points-wall SDK (missing from the
 * tree): how OfferLoadTask reports a load to ShowJdActivity. Plain stand-in: the members
 * ShowJdActivity implements.
 */
package com.lorririo.sjd.callback;

public interface ActionCallback {

	/**
	 * @param status "light" when the load went well, else the error text
	 */
	void onOfferResult(String pkgJson, boolean success, int offer, String status, String cid,
			boolean startShow);

	void onExtraInfo(boolean haveAny, String extra);
}
