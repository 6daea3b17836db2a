/*
 * Stand-in for com.lorririo.sjd.util.PrefUtil of the JD points-wall SDK (missing from the tree):
 * preference and device helpers. Plain stand-in: nothing is stored, every read gives "" (false for
 * the flag), and the service counts as unreachable (isNetworkAvailable false). CIPHER_KEY is not in
 * the tree and none is supplied: it is null.
 */
package com.lorririo.sjd.util;

import android.content.Context;

public class PrefUtil {
	public static final String CIPHER_KEY = null;

	public static void putString(Context context, String file, String key, String value) {
	}

	public static String getString(Context context, String file, String key) {
		return "";
	}

	public static boolean getBoolean(Context context, String file, String key) {
		return false;
	}

	public static String getDate() {
		return "";
	}

	public static void setAppId(Context context, String id) {
	}

	public static String getPkey(Context context) {
		return "";
	}

	public static String getClientId(Context context) {
		return "";
	}

	public static void saveConfig(Context context, String key, String value) {
	}

	public static String getScoreInfo(Context context, String key) {
		return "";
	}

	public static String getNativeApps(Context context, String apps) {
		return "";
	}

	public static String getH5Apps(Context context, String apps) {
		return "";
	}

	public static String getStoredData(Context context, String op) {
		return "";
	}

	public static boolean isNetworkAvailable(Context context) {
		return false;
	}
}
