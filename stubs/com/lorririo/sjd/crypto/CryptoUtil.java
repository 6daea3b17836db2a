/*
 * Stand-in for com.lorririo.sjd.crypto.CryptoUtil of the JD points-wall SDK (missing from the tree).
 * Plain stand-in: decrypt() decodes nothing and returns null.
 */
package com.lorririo.sjd.crypto;

public class CryptoUtil {

	public static String decrypt(String data, String key) {
		return null;
	}
}
