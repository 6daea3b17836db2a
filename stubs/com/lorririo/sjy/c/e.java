/*
 * Stand-in for com.lorririo.sjy.c.e of the JY offer-wall SDK (an obfuscated class missing from the
 * tree): the SDK's context and the configuration given to JYOfferWall.init. Plain stand-in: it keeps
 * nothing; getContext() gives null.
 */
package com.lorririo.sjy.c;

import android.content.Context;

public enum e {
	INSTANCE;

	public Context getContext() {
		return null;
	}

	public void setContext(Context context) {
	}

	public void a(Context context, String appId, String appKey, String channel, String extras) {
	}
}
