/*
 * Stand-in for com.lorririo.sjy.t.b of the JY offer-wall SDK (an obfuscated class missing from the
 * tree): k() gives the app information handed to d.a at start-up. Plain stand-in: "".
 */
package com.lorririo.sjy.t;

import android.content.Context;

public class b {
	public static String k(Context context) {
		return "";
	}
}
