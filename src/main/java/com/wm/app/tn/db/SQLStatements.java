package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The named SQL statements of the engine, read from statements.properties.
 */
public class SQLStatements {

    /**
     * Loaded once, from the classpath, when the class loads.
     */
    private static final Properties statements = Datastore.loadProperties("/statements.properties");

    public static String getSql(String name) throws SQLException {
        String sql = statements.getProperty(name);
        // An unknown name fails as SQLException, so callers' SQL handlers cover it too.
        if (sql == null) {
            throw new SQLException("No SQL statement is named " + name);
        }
        return sql;
    }

    public static PreparedStatement prepareStatement(Connection conn, String name) throws SQLException {
        return conn.prepareStatement(getSql(name));
    }

    public static void releaseStatement(PreparedStatement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException sqlex) {
                // No connection is passed, so the failure is only logged.
                Datastore.handleSQLException(null, sqlex);
            }
        }
    }
}
