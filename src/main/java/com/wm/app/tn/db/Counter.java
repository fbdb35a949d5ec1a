package com.wm.app.tn.db;

import java.util.UUID;

/**
 * Gives out the ids of new rows.
 */
public class Counter {

    /**
     * @return a new id, unique across servers: 32 hex digits
     */
    public static String next() {
        // A random UUID without its four hyphens: 36 characters become 32 lowercase hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
