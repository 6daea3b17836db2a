/*
 * Stand-in for com.lorririo.sjy.t.d of the JY offer-wall SDK (an obfuscated class missing from the
 * tree): a start-up step run by JYOfferWall.init. Plain stand-in: there is no service to report to,
 * so it does nothing.
 */
package com.lorririo.sjy.t;

import android.content.Context;

public enum d {
	INSTANCE;

	public void a(Context context, String appInfo) {
	}
}
