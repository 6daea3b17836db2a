/*
 * Stand-in for com.lorririo.sjd.util.JsonParser of the JD points-wall SDK (missing from the tree).
 * The keys of the page's "download" data are not in the tree; parseDownloadInfo reads the names of
 * DownloadInfo's fields.
 */
package com.lorririo.sjd.util;

import android.content.Context;

import com.lorririo.sjd.model.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * The value of a top-level key as a string, "" when it is missing or the text is no JSON object.
	 */
	public static String getString(String json, String key) {
		String value = getValue(json, key);
		return value == null ? "" : value;
	}

	/**
	 * The value of a top-level key as a string, null when it is missing or the text is no JSON object.
	 */
	public static String getValue(String json, String key) {
		if (json == null)
			return null;
		try {
			JSONObject obj = new JSONObject(json);
			return obj.has(key) && !obj.isNull(key) ? obj.getString(key) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Never null: an unreadable text gives an empty DownloadInfo.
	 */
	public static DownloadInfo parseDownloadInfo(String json, Context context) {
		DownloadInfo app = new DownloadInfo();
		app.setId(getString(json, "id"));
		app.setPackageName(getString(json, "packageName"));
		app.setName(getString(json, "name"));
		app.setUrl(getString(json, "url"));
		app.setMode(getString(json, "mode"));
		try {
			app.setCode(Integer.parseInt(getString(json, "code")));
		} catch (NumberFormatException e) {
		}
		return app;
	}
}
