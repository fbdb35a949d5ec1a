// Stand-in for the host server's API: a failure of a service.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
