package com.wm.app.tn.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * @return the MD5 digest of the string's UTF-8 bytes as 32 lower-case hex digits
     */
    public static String getMD5DigestString(String s) throws NoSuchAlgorithmException {
        // A null string throws NullPointerException; every Java platform must provide MD5, so the
        // checked exception does not arise there.
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps a leading zero and writes a negative byte unsigned, e.g. 10 gives "0a"
            // and -1 gives "ff", so the result is always 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
