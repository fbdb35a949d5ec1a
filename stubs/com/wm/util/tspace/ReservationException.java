// Stand-in for the host server's API: a reservation could not be made or changed.
package com.wm.util.tspace;

public class ReservationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReservationException(String message, Throwable cause) {
        super(message, cause);
    }
}
