/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16 digest bytes as 32 lower-case hex
 * digits.
 */
package com.velrelin.cloud.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * UTF-8 字节的 MD5, 32 位小写十六进制
     */
    public static String string2MD5(String inStr) {
        byte[] md5Bytes;
        try {
            // Every Java platform must provide MD5, so the checked exception is rethrown as an
            // unchecked one. A null inStr throws NullPointerException.
            md5Bytes = MessageDigest.getInstance("MD5").digest(inStr.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hexValue = new StringBuilder();
        for (byte b : md5Bytes) {
            // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff", and %02x keeps a
            // leading zero, as in "0a".
            hexValue.append(String.format("%02x", b & 0xff));
        }
        return hexValue.toString();
    }
}
