/*
 * Hashes the text's UTF-8 bytes with MD5 and formats the digest as one non-negative number in hex.
 */
package com.zennotro.droid;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 as the app's server expects it: 32 lowercase hex digits. */
public class MyMd5 {
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Zero-padding keeps 32 digits when the digest starts with zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
