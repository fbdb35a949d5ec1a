package com.wm.app.tn.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Text helpers for messages shown to users.
 */
public class I18NUtil {

    /**
     * Joins the pieces in order; a null piece is written as "null".
     */
    public static String concat(String[] pieces) {
        StringBuilder sb = new StringBuilder();
        // A null array throws NullPointerException; an empty array gives an empty string.
        for (String piece : pieces) {
            sb.append(piece);
        }
        return sb.toString();
    }

    /**
     * Formats a date and time in the default locale.
     */
    public static String formatDate(Date date) {
        // Each call builds its own formatter, as a DateFormat must not be shared between threads
        // without locking; a null date throws.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }
}
