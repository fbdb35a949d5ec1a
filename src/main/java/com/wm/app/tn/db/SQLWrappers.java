package com.wm.app.tn.db;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * JDBC helpers: the setters take null, and setCharString an empty string, as SQL NULL; the close,
 * rollback and auto-commit helpers log a failure instead of throwing it, as they run while another
 * failure is handled.
 */
public class SQLWrappers {

    public static void setCharString(PreparedStatement stmt, int i, String s) throws SQLException {
        // Unlike setString, an empty string also becomes NULL here, so "" and null are stored
        // alike.
        if (s == null || s.isEmpty()) {
            stmt.setNull(i, Types.CHAR);
        } else {
            stmt.setString(i, s);
        }
    }

    public static void setString(PreparedStatement stmt, int i, String s) throws SQLException {
        if (s == null) {
            stmt.setNull(i, Types.VARCHAR);
        } else {
            stmt.setString(i, s);
        }
    }

    public static void setInteger(PreparedStatement stmt, int i, Integer value) throws SQLException {
        if (value == null) {
            stmt.setNull(i, Types.INTEGER);
        } else {
            stmt.setInt(i, value.intValue());
        }
    }

    public static void setTimestamp(PreparedStatement stmt, int i, Timestamp t) throws SQLException {
        if (t == null) {
            stmt.setNull(i, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(i, t);
        }
    }

    public static void setBinaryStream(PreparedStatement stmt, int i, byte[] bytes) throws SQLException {
        if (bytes == null) {
            stmt.setNull(i, Types.BLOB);
        } else {
            // The length is passed so the driver knows the size of the stream.
            stmt.setBinaryStream(i, new ByteArrayInputStream(bytes), bytes.length);
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException sqlex) {
                // No connection is passed, so the failure is only logged.
                Datastore.handleSQLException(null, sqlex);
            }
        }
    }

    public static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException sqlex) {
                Datastore.handleSQLException(null, sqlex);
            }
        }
    }

    /**
     * @return the auto-commit mode, or null when it cannot be read
     */
    public static Boolean getAutoCommit(Connection conn) {
        try {
            // Null signals a failed read, which callers can tell apart from false.
            return Boolean.valueOf(conn.getAutoCommit());
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            return null;
        }
    }

    public static void setAutoCommit(Connection conn, boolean autoCommit) {
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException sqlex) {
            // handleSQLException closes conn here when it no longer validates.
            Datastore.handleSQLException(conn, sqlex);
        }
    }

    public static void commit(Connection conn) throws SQLException {
        // Unlike rollback, a failed commit is thrown, so the caller learns the work was not saved.
        conn.commit();
    }

    public static void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException sqlex) {
            // Logged, not thrown, so the failure that led to the rollback stays the one reported.
            Datastore.handleSQLException(conn, sqlex);
        }
    }
}
