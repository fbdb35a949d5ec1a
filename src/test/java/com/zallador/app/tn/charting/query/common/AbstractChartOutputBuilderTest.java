/*
 * Checks getPartnerName against the database Datastore connects to. A profile row inserted under a
 * random id must give its display name, while a null id or an id never inserted gives null. The
 * finally block removes the row even when an assertion fails.
 */
package com.zallador.app.tn.charting.query.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.app.tn.db.Datastore;
import com.wm.data.IData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;
import org.junit.Test;

public class AbstractChartOutputBuilderTest {

    /**
     * Binds every argument as a string at 1-based positions, in order, and closes the connection
     * and statement itself.
     */
    private static void update(String sql, String... args) throws Exception {
        try (Connection conn = Datastore.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setString(i + 1, args[i]);
            }
            stmt.executeUpdate();
        }
    }

    @Test
    public void getPartnerName() throws Exception {
        // Only getPartnerName is under test, so build just returns null.
        AbstractChartOutputBuilder builder = new AbstractChartOutputBuilder() {
            public IData build(BuildInputs inputs) {
                return null;
            }
        };
        String id = "integ-" + UUID.randomUUID();
        update("INSERT INTO tn_profile (profile_id, display_name, is_mine) VALUES (?, ?, 0)", id, "Name " + id);
        try {
            assertEquals("Name " + id, builder.getPartnerName(id));
            assertNull(builder.getPartnerName(null));
            assertNull(builder.getPartnerName("integ-" + UUID.randomUUID()));
        } finally {
            update("DELETE FROM tn_profile WHERE profile_id = ?", id);
        }
    }
}
