/*
 * Stand-in for com.lorririo.sjy.t.c of the JY offer-wall SDK (an obfuscated class missing from the
 * tree): the SDK's preference store, b() reads a value (or the default), a() writes one.
 */
package com.lorririo.sjy.t;

import android.content.Context;

public class c {
	private static final String FILE = "jy_offer_wall";

	public static String b(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void a(Context context, String key, String value) {
		context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
