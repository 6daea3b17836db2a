/*
 * Stand-in for com.lorririo.sjd.util.PrefUtil of the JD points-wall SDK (missing from the tree):
 * preference and device helpers. CIPHER_KEY, the key the requests are encrypted with, is not in the
 * tree and none is supplied: it is null.
 */
package com.lorririo.sjd.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PrefUtil {
	public static final String CIPHER_KEY = null;

	private static final String CONFIG = "jdconfig";
	private static final String STORED = "jdStoredData";

	private static SharedPreferences prefs(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String file, String key, String value) {
		prefs(context, file).edit().putString(key, value).apply();
	}

	/**
	 * "" when nothing is stored.
	 */
	public static String getString(Context context, String file, String key) {
		return prefs(context, file).getString(key, "");
	}

	public static boolean getBoolean(Context context, String file, String key) {
		return prefs(context, file).getBoolean(key, false);
	}

	/**
	 * Today's date, the stamp of the cached offers.
	 */
	public static String getDate() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	public static void setAppId(Context context, String id) {
		putString(context, CONFIG, "appId", id);
	}

	/**
	 * The app id given to JdAdManager.setAPPID, sent with the pages.
	 */
	public static String getPkey(Context context) {
		return getString(context, CONFIG, "appId");
	}

	/**
	 * An id of this installation, made on first use.
	 */
	public static String getClientId(Context context) {
		String id = getString(context, CONFIG, "clientId");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			putString(context, CONFIG, "clientId", id);
		}
		return id;
	}

	public static void saveConfig(Context context, String key, String value) {
		putString(context, CONFIG, key, value);
	}

	public static String getScoreInfo(Context context, String key) {
		return getString(context, CONFIG, key);
	}

	/**
	 * The packages of the native and H5 offers: a list given is stored first; "" when none is.
	 */
	public static String getNativeApps(Context context, String apps) {
		return getList(context, "nativeApps", apps);
	}

	public static String getH5Apps(Context context, String apps) {
		return getList(context, "h5Apps", apps);
	}

	private static String getList(Context context, String key, String apps) {
		if (apps != null)
			putString(context, CONFIG, key, apps);
		return getString(context, CONFIG, key);
	}

	/**
	 * The data kept for the page: null reads it ("" when none), "delete" clears it.
	 */
	public static String getStoredData(Context context, String op) {
		if ("delete".equals(op)) {
			prefs(context, STORED).edit().clear().apply();
			return "";
		}
		return getString(context, STORED, "data");
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
