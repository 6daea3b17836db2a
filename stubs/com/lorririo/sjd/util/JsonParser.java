/*
 * Stand-in for com.lorririo.sjd.util.JsonParser of the JD points-wall SDK (missing from the tree).
 * Plain stand-in: it parses nothing; getString() gives "", getValue() null, parseDownloadInfo() an
 * empty DownloadInfo.
 */
package com.lorririo.sjd.util;

import android.content.Context;

import com.lorririo.sjd.model.DownloadInfo;

public class JsonParser {

	public static String getString(String json, String key) {
		return "";
	}

	public static String getValue(String json, String key) {
		return null;
	}

	public static DownloadInfo parseDownloadInfo(String json, Context context) {
		return new DownloadInfo();
	}
}
