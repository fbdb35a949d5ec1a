// Stand-in for the host server's API: string helpers.
package com.wm.util.text;

public class Strings {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
