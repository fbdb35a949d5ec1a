package com.wm.app.tn.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.manage.ServerConstants;
import com.wm.app.tn.profile.ProfileStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultKeyStoreUserIdentifierTest {

    private String myId;
    private String created;

    @Before
    public void ownProfile() throws Exception {
        myId = ProfileStore.getMyID();
        if (myId == null) {
            created = "me-" + UUID.randomUUID();
            update("INSERT INTO tn_profile (profile_id, display_name, is_mine) VALUES (?, 'Me', 1)", created);
            myId = created;
        }
    }

    @After
    public void removeProfile() throws Exception {
        System.clearProperty(ServerConstants.PROP_INSTALL_CLOUD_MODE);
        if (created != null) {
            update("DELETE FROM tn_profile WHERE profile_id = ?", created);
        }
    }

    @Test
    public void ownProfileUsesKeyStore() {
        assertTrue(new DefaultKeyStoreUserIdentifier().ifUsingKeyStore(myId));
    }

    @Test
    public void otherProfileOrCloudInstallDoesNot() {
        assertFalse(new DefaultKeyStoreUserIdentifier().ifUsingKeyStore("other-" + UUID.randomUUID()));
        System.setProperty(ServerConstants.PROP_INSTALL_CLOUD_MODE, "true");
        assertFalse(new DefaultKeyStoreUserIdentifier().ifUsingKeyStore(myId));
    }

    private static void update(String sql, String id) throws Exception {
        try (Connection conn = Datastore.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, id);
            stmt.executeUpdate();
        }
    }
}
