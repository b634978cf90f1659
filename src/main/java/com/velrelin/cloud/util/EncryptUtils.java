/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm and returns the digest as
 * lowercase hexadecimal.
 */
package com.velrelin.cloud.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

	public static String eccryptMD5(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return eccrypt(str, "MD5");
	}

	public static String eccryptSHA(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// "SHA" is the algorithm name looked up through MessageDigest.getInstance.
		return eccrypt(str, "SHA");
	}

	public static String eccrypt(String str, String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(str.getBytes("UTF-8"));
		byte[] encryption = md.digest();
		// Signum 1 reads the digest as a non-negative number, but toString drops leading zero
		// digits; an odd-length result gets one "0" prefix, so a first byte of 0x0a turns "a..."
		// into "0a...".
		String temp = new BigInteger(1, encryption).toString(16);
		if (temp.length() % 2 != 0) {
			temp = "0" + temp;
		}
		return temp;
	}

}
