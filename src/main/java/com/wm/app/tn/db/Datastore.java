package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Hands out connections to the database named in the settings file tn.properties. A system
 * property of the same name overrides a setting.
 */
public class Datastore {

    /**
     * The kind of database; 5 is MariaDB, for which the ".mysql" variant of a statement is used.
     */
    public static final int DBTYPE = 5;

    /**
     * Read once when the class loads. A read failure stops the class from initialising.
     */
    private static final Properties settings = loadProperties("/tn.properties");

    public static Connection getConnection() throws SQLException {
        // Opens a new connection on every call. releaseConnection closes it rather than returning
        // it to a pool.
        return DriverManager.getConnection(getSetting("db.url"), getSetting("db.user"), getSetting("db.password"));
    }

    public static void releaseConnection(Connection conn) {
        SQLWrappers.close(conn);
    }

    /**
     * Logs the failure. A connection that no longer works is closed and null returned in its
     * place; otherwise the connection is returned for further use.
     */
    public static Connection handleSQLException(Connection conn, SQLException ex) {
        SystemLog2.logError(ex);
        try {
            // isValid waits at most 5 seconds. For a null connection the failure is only logged.
            if (conn != null && !conn.isValid(5)) {
                SQLWrappers.close(conn);
                return null;
            }
        } catch (SQLException e) {
            SystemLog2.logError(e);
        }
        return conn;
    }

    /**
     * @return the value of a setting, or null when it is not set
     */
    public static String getSetting(String name) {
        // Example: with -Ddb.url given, that value wins over db.url in tn.properties.
        return System.getProperty(name, settings.getProperty(name));
    }

    static Properties loadProperties(String resource) {
        Properties p = new Properties();
        try (InputStream is = Datastore.class.getResourceAsStream(resource)) {
            p.load(is);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
        return p;
    }
}
