package com.wm.app.tn.err;

import java.sql.Timestamp;

/**
 * One entry of the activity log: its type, a brief message, the full message and when it was made.
 */
public class ActivityLogEntry {

    private final String type;
    private final String briefMessage;
    private final String fullMessage;
    private final Timestamp timestamp;

    private ActivityLogEntry(String type, String briefMessage, String fullMessage) {
        this.type = type;
        this.briefMessage = briefMessage;
        this.fullMessage = fullMessage;
        // Stamped when the entry is built, not when it is written to the database.
        this.timestamp = new Timestamp(System.currentTimeMillis());
    }

    /**
     * The only way to build an entry, because the constructor is private.
     */
    public static ActivityLogEntry createMessage(String type, String briefMessage, String fullMessage) {
        return new ActivityLogEntry(type, briefMessage, fullMessage);
    }

    public String getType() {
        return type;
    }

    public String getBriefMessage() {
        return briefMessage;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
