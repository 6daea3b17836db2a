/*
 * Stand-in for com.lorririo.sjy.t.c of the JY offer-wall SDK (an obfuscated class missing from the
 * tree): the SDK's preference store, b() reads a value, a() writes one. Plain stand-in: nothing is
 * stored; b() gives the default.
 */
package com.lorririo.sjy.t;

import android.content.Context;

public class c {
	public static String b(Context context, String key, String defaultValue) {
		return defaultValue;
	}

	public static void a(Context context, String key, String value) {
	}
}
