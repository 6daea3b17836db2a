/*
 * Stand-in for com.lorririo.sjy.c.e of the JY offer-wall SDK (an obfuscated class missing from the
 * tree): holds the SDK's context and the configuration given to JYOfferWall.init. Plain: it only
 * keeps them; no service is set up.
 */
package com.lorririo.sjy.c;

import android.content.Context;

public enum e {
	INSTANCE;

	private Context context;
	private String appId;
	private String appKey;
	private String channel;
	private String extras;

	public Context getContext() {
		return this.context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void a(Context context, String appId, String appKey, String channel, String extras) {
		this.appId = appId;
		this.appKey = appKey;
		this.channel = channel;
		this.extras = extras;
	}
}
