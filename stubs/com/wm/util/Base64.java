// Stand-in for the host server's API: decoding Base64 into strings.
package com.wm.util;

import java.io.UnsupportedEncodingException;

public class Base64 {

    /** Decodes Base64 text and reads the bytes in the named charset. */
    public static String decode(String s, String encoding) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getMimeDecoder().decode(s), encoding);
    }
}
