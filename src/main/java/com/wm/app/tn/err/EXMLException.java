package com.wm.app.tn.err;

/**
 * The exception of the engine: a message for the user and the failure beneath it, if any.
 */
public class EXMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public EXMLException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return an exception like this one whose message starts with the given information
     */
    public EXMLException prependInfo(String info) {
        // Example: prependInfo("Doc 42:") on "not found" gives "Doc 42: not found". The cause is
        // kept.
        EXMLException e = new EXMLException(info + " " + getMessage(), getCause());
        // The copied stack trace shows where the original was thrown.
        e.setStackTrace(getStackTrace());
        return e;
    }
}
