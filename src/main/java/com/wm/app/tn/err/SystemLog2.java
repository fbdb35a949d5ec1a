package com.wm.app.tn.err;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats the engine's messages from the bundle of their facility and writes the server log.
 * Log levels run from 1 (errors) to 4 (details).
 */
public class SystemLog2 {

    private static final Logger LOG = Logger.getLogger("com.wm.app.tn");
    /**
     * Indexed by level. Index 0 repeats SEVERE so that levels 1 to 4 index directly. A level above
     * 4 throws ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = { Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE };
    /**
     * Indexed by facility: 1 routing, 2 chart, 3 database, 6 security.
     */
    private static final String[] BUNDLES = { null, "RoutingMsgRes", "ChartMsgRes", "DBMsgRes", null, null,
            "SecurityMsgRes" };

    /**
     * @return message id of the facility's bundle, with the arguments put in its {n} places
     */
    public static String clientFormat(int facility, int id, Object... args) {
        // A missing bundle or message id throws MissingResourceException.
        String pattern = ResourceBundle.getBundle("com.wm.app.tn.resources." + BUNDLES[facility])
                .getString(String.valueOf(id));
        // Example: facility 2, id 24005 and argument "42" give "Could not record the
        // success/failure chart data of document 42."
        return MessageFormat.format(pattern, args);
    }

    /**
     * The same message for the server's own logs.
     */
    public static String serverFormat(int facility, int id, Object... args) {
        return clientFormat(facility, id, args);
    }

    public static void log(int level, String message) {
        LOG.log(LEVELS[level], message);
    }

    public static void logInfo(String message) {
        log(3, message);
    }

    public static void logInfo(Throwable t) {
        log(3, getStackTrace(t));
    }

    public static void logInfo(int facility, int id) {
        log(3, serverFormat(facility, id));
    }

    public static void logWarning(int facility, int id) {
        log(2, serverFormat(facility, id));
    }

    public static void logError(Throwable t) {
        log(1, getStackTrace(t));
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
