/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 and writes each digest byte as two lower-case
 * hex digits. Any failure gives an empty string.
 */
package com.talvavia.fun.utils;

import java.security.MessageDigest;

/**
 * Digests of UTF-8 text as lower-case hex: 32 digits for MD5, 40 for SHA-1.
 */
public class SecurityUtil {

    public static String md5String(String s) {
        return digestHex("MD5", s);
    }

    public static String sha1Hash(String s) {
        return digestHex("SHA-1", s);
    }

    private static String digestHex(String algorithm, String s) {
        try {
            // A null s throws here and, like an unknown algorithm, ends in the catch, returning
            // "".
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so -1 prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e("SecurityUtil", LogUtil.getExceptionString(e));
            return "";
        }
    }
}
