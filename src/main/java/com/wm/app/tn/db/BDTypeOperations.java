package com.wm.app.tn.db;

import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations on the stored parts of business documents.
 */
public class BDTypeOperations {

    /**
     * Copies a stored content part into a new reservation.
     *
     * @throws SQLException if the part is not stored or cannot be read
     */
    public static Reservation retrieveContentPartFromDB(String internalId, String partName) throws Exception {
        // Taken outside the try, so if it fails there is nothing to release.
        Connection conn = Datastore.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "bizdoc.select.contentPart");
            SQLWrappers.setCharString(stmt, 1, internalId);
            SQLWrappers.setString(stmt, 2, partName);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("Content part " + partName + " of document " + internalId + " is not stored");
            }
            byte[] bytes = rs.getBytes(1);
            // The reservation is sized to the stored bytes exactly. The stream is closed before
            // the return, so the content is complete.
            Reservation r = ReservationAgent.current().createReservation(bytes.length);
            try (OutputStream os = r.getOutputStream()) {
                os.write(bytes);
            }
            return r;
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }
    }
}
