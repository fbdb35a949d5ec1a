package com.wm.app.tn.profile;

/**
 * Partner profiles could not be read.
 */
public class ProfileStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * ProfileStore passes the underlying SQLException as the cause.
     */
    public ProfileStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
