/*
 * Stand-in for com.lorririo.sjd.util.StringUtil of the JD points-wall SDK (missing from the tree).
 */
package com.lorririo.sjd.util;

public class StringUtil {

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Whether a server answer can be read: a JSON object.
	 */
	public static boolean isValid(String response) {
		return isNotEmpty(response) && response.trim().startsWith("{");
	}
}
