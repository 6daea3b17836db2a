/*
 * Decrypts a byte array with DES using a key made from the bytes of KEY, and returns null if key
 * setup or decryption fails.
 */
package com.lorririo.common;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesDecryptor {
	
	private static String KEY = "DES_KEY_PLACEHOLDER";
	
	public static byte[] decrypt(byte[] data) { 
	    try { 
	      SecureRandom sr = new SecureRandom(); 
	      DESKeySpec dks = new DESKeySpec(KEY.getBytes()); 
	      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); 
	      SecretKey key = keyFactory.generateSecret(dks); 
	      // The plain "DES" transformation uses the provider's default mode and padding, which
	      // must match how the data was encrypted.
	      Cipher cipher = Cipher.getInstance("DES"); 
	      cipher.init(Cipher.DECRYPT_MODE, key, sr); 
	      return cipher.doFinal(data); 
	
	    } catch (Exception e) { 
	      e.printStackTrace(); 
	    } 
	
	    return null; 
	  } 
}
