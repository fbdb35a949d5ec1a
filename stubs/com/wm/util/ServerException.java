// Stand-in for the host server's API: a failure inside the server.
package com.wm.util;

public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }
}
