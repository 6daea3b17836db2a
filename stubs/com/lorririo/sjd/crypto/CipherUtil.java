/*
 * Stand-in for com.lorririo.sjd.crypto.CipherUtil of the JD points-wall SDK (missing from the tree).
 * Plain stand-in: the cipher and its key are not in the tree; decrypt() decodes nothing (null), the
 * encrypt methods return their input unchanged.
 */
package com.lorririo.sjd.crypto;

public class CipherUtil {

	public static String decrypt(String data, String key) {
		return null;
	}

	public static String encryptPost(String data, String key) {
		return data;
	}

	public static String encryptParams(String data, String key) {
		return data;
	}
}
