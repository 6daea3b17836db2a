/*
 * Stand-in for HttpClient of the JD points-wall SDK (package com.lorririo.sjd.integral, missing from
 * the tree): a POST to the service. Plain stand-in: there is no service; nothing is sent and post()
 * returns null (no answer).
 */
package com.lorririo.sjd.integral;

import android.content.Context;

public class HttpClient {

	public static String post(Context context, String url, String body) {
		return null;
	}
}
