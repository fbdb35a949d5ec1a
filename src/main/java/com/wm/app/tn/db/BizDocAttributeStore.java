package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attributes that documents may carry. Attributes read once are kept in memory.
 */
public class BizDocAttributeStore {

    /**
     * Threads may read and write this map without a lock. Ids must not be null, because this map
     * rejects null keys.
     */
    private static final Map<String, BizDocAttribute> attributes = new ConcurrentHashMap<String, BizDocAttribute>();

    /**
     * @param id      attribute id
     * @param refresh true to read the attribute from the database even when it is kept in memory
     * @return the attribute, or null when there is none of that id or it cannot be read
     */
    public static BizDocAttribute get(String id, boolean refresh) {
        // With refresh the kept value is ignored, and the fresh read below replaces it.
        BizDocAttribute attr = refresh ? null : attributes.get(id);
        if (attr != null) {
            return attr;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "attribute.select");
            SQLWrappers.setCharString(stmt, 1, id);
            rs = stmt.executeQuery();
            // A missing id is not remembered, so every lookup of it queries again.
            if (!rs.next()) {
                return null;
            }
            attr = new BizDocAttribute(rs.getString(1), rs.getString(2));
            // Two threads may both read and store the same id. The last put wins.
            attributes.put(id, attr);
            return attr;
        } catch (SQLException sqlex) {
            // Failures are logged and reported as null, the same as a missing id.
            Datastore.handleSQLException(conn, sqlex);
            return null;
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
