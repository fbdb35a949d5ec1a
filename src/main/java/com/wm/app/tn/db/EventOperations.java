package com.wm.app.tn.db;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes the activity log.
 */
public class EventOperations {

    public static void log(ActivityLogEntry entry) throws EXMLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // Every call opens and closes its own connection.
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "activity.insert");
            // Values are bound in the order of the placeholders of "activity.insert". A null value
            // is stored as SQL NULL.
            SQLWrappers.setString(stmt, 1, entry.getType());
            SQLWrappers.setString(stmt, 2, entry.getBriefMessage());
            SQLWrappers.setString(stmt, 3, entry.getFullMessage());
            SQLWrappers.setTimestamp(stmt, 4, entry.getTimestamp());
            stmt.executeUpdate();
        } catch (SQLException sqlex) {
            // The failure is logged first, then thrown as EXMLException with the SQL failure as
            // cause.
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(sqlex.getLocalizedMessage(), sqlex);
        } finally {
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
