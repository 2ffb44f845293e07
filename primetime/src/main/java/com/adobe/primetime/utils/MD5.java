/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as 32 lowercase hex digits,
 * two per byte.
 */
package com.adobe.primetime.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02x prints a negative byte as its unsigned value, so -1 becomes ff and each byte
            // takes exactly two characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
