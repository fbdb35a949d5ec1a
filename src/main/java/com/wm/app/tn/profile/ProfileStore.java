package com.wm.app.tn.profile;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the partner profiles, one of which is the server's own.
 */
public class ProfileStore {

    /**
     * @return the id of the server's own profile, or null when there is none or it cannot be read
     */
    public static String getMyID() {
        try {
            // This statement takes no parameter, so none is bound.
            return query("profile.select.myId", null);
        } catch (ProfileStoreException e) {
            // The failure is logged and gives null, so null here means either no own profile or
            // one that could not be read.
            SystemLog2.logError(e);
            return null;
        }
    }

    /**
     * @return the summary of the profile, or null when there is no profile of that id
     */
    public static ProfileSummary getProfileSummary(String id) throws ProfileStoreException {
        String displayName = query("profile.select.displayName", id);
        // Runs the same statement as getProfile, and only the returned class differs.
        return displayName == null ? null : new ProfileSummary(displayName);
    }

    /**
     * @return the profile, or null when there is no profile of that id
     */
    public static Profile getProfile(String id) throws ProfileStoreException {
        String displayName = query("profile.select.displayName", id);
        return displayName == null ? null : new Profile(displayName);
    }

    /*
     * The first column of the first row of the statement, or null when it returns no row.
     */
    private static String query(String statement, String id) throws ProfileStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, statement);
            // With a null id no parameter is bound. An empty id is bound as SQL NULL.
            if (id != null) {
                SQLWrappers.setCharString(stmt, 1, id);
            }
            rs = stmt.executeQuery();
            // Only the first column of the first row is read, and further rows are ignored.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            // The failure is logged by the line above, then thrown with the SQL failure as cause.
            throw new ProfileStoreException(sqlex.getLocalizedMessage(), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
