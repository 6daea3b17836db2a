/*
 * Stand-in for com.lorririo.sjd.util.StringUtil of the JD points-wall SDK (missing from the tree).
 * Plain stand-in: isValid() finds no server answer readable.
 */
package com.lorririo.sjd.util;

public class StringUtil {

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isValid(String response) {
		return false;
	}
}
