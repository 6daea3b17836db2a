/*
 * Stand-in for com.lorririo.sjd.crypto.CipherUtil of the JD points-wall SDK (missing from the tree).
 * The cipher and its key are not in the tree and none is supplied: decrypt() decodes nothing and
 * returns null (so the encrypted server paths stay unknown), and encryptPost()/encryptParams()
 * return their input unchanged.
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
