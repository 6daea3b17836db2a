/*
 * Stand-in for com.lorririo.sjd.crypto.CryptoUtil of the JD points-wall SDK (missing from the tree),
 * the same helper as CipherUtil under another name: decrypt() decodes nothing and returns null.
 */
package com.lorririo.sjd.crypto;

public class CryptoUtil {

	public static String decrypt(String data, String key) {
		return CipherUtil.decrypt(data, key);
	}
}
