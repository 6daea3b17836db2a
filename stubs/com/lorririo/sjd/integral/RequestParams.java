/*
 * Stand-in for RequestParams of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): the request string for the service. Plain stand-in: build() returns "".
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import java.util.Map;

public class RequestParams {

	public static String build(Context context, Map<?, ?> params) {
		return "";
	}
}
