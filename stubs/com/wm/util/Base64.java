// Stand-in for the host server's API: Base64 of strings.
package com.wm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Base64 {

    /** Base64 of the string's UTF-8 bytes. */
    public static String encodeUTF8(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes Base64 text and reads the bytes in the named charset. */
    public static String decode(String s, String encoding) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getMimeDecoder().decode(s), encoding);
    }
}
