package com.wm.app.tn.db;

import static com.wm.app.tn.security.TestCerts.cert;
import static com.wm.app.tn.security.TestCerts.der;
import static com.wm.app.tn.security.TestCerts.selfSigned;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.TestCerts;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SecurityOpsTest {

    private static KeyPair keys;
    private static KeyPair caKeys;
    /**
     * A fresh owner for each test instance, so each test sees only its own rows and removeRows can
     * delete by owner.
     */
    private final String owner = "crt-" + UUID.randomUUID();

    @BeforeClass
    public static void makeKeys() throws Exception {
        // keys signs the sets' own certificates; caKeys is the issuer key in the chain tests.
        keys = TestCerts.keys();
        caKeys = TestCerts.keys();
    }

    @After
    public void removeRows() throws Exception {
        try (Connection conn = Datastore.getConnection()) {
            update(conn, "DELETE FROM tn_cert WHERE owner_id = ?", owner);
            // Activity-log rows are found by the owner inside their message text.
            update(conn, "DELETE FROM tn_activity_log WHERE full_message LIKE ?", "%" + owner + "%");
        }
    }

    @Test
    public void insertGivesNextPriorityUpToTwo() throws Exception {
        String first = insert("", 100); // an empty partner is no partner
        // null and "" count as the same partner, so this set gets priority 1.
        String second = insert(null, 200);
        assertEquals(0, priority(first));
        assertEquals(1, priority(second));
        // A third set for the same owner, partner and usage is refused.
        refused(SystemLog2.clientFormat(6, 9006), () -> insert("", 300));
    }

    @Test
    public void insertChecksChainAndKeyUnlessSkipped() throws Exception {
        // The last two arguments are day offsets from now; -30 to -1 makes OLD already expired.
        X509Certificate leaf = cert("LEAF", keys, "CA", caKeys, -1, 100);
        X509Certificate other = selfSigned("OTHER", caKeys, -1, 100);
        X509Certificate old = selfSigned("OLD", keys, -30, -1);
        byte[] key = keys.getPrivate().getEncoded();
        // A leaf followed by a certificate that did not issue it is refused; the inner message
        // names LEAF.
        refused(chainError(SystemLog2.clientFormat(6, 1024, SystemLog2.clientFormat(6, 1213, "LEAF"))),
                () -> insert(der(leaf, other), key, false));
        // An expired certificate is refused, and the inner message names OLD.
        refused(chainError(SystemLog2.clientFormat(6, 1024, SystemLog2.clientFormat(6, 1212, "OLD"))),
                () -> insert(der(old), key, false));
        // A set with no chain is refused.
        refused(chainError(SystemLog2.clientFormat(6, 1022)), () -> insert(null, key, false));
        // A chain holding only LEAF, without its issuer CA, is refused.
        refused(chainError(SystemLog2.clientFormat(6, 1023)), () -> insert(der(leaf), key, false));
        // Three bytes that are no private key are refused, and the usage is named in the message.
        refused(SystemLog2.clientFormat(6, 1193, "sign", SystemLog2.clientFormat(6, 1191)),
                () -> insert(der(other), new byte[] { 1, 2, 3 }, false));
        // nothing was stored, so the skipped set is the primary
        assertEquals(0, priority(insert(der(old), key, true)));
    }

    @Test
    public void keystoreSetStoresNoBlob() throws Exception {
        // The alias has no dashes; the keystore is found through the keystore.<alias>.file and
        // .password system properties.
        String ks = "ks" + UUID.randomUUID().toString().replace("-", "");
        X509Certificate cert = selfSigned("KS", keys, -1, 100);
        File file = TestCerts.pkcs12("k1", "secret", keys.getPrivate(), cert);
        System.setProperty("keystore." + ks + ".file", file.getPath());
        System.setProperty("keystore." + ks + ".password", "secret");
        try {
            String id = SecurityOps.insertCertificateData(new CertData(null, owner, null, "sign", ks, "k1"), false);
            // COUNT of a column counts only non-NULL values, so 0 means cert_data was left NULL.
            assertEquals(0L, scalar("SELECT COUNT(cert_data) FROM tn_cert WHERE cert_id = ?", id));
            CertData read = SecurityOps.getCertificateDataByCertID(id);
            // The chain and key of a keystore set come from the keystore file.
            assertArrayEquals(der(cert), read.getCertChainBytes());
            assertEquals(keys.getPrivate(), read.getPrivateKey());
            CertData[] byAlias = SecurityOps.getAllCertificateDataByKeystoreAlias(ks);
            assertEquals(1, byAlias.length);
            assertEquals(id, byAlias[0].getCertificateID());
        } finally {
            // Cleared in finally, so a failed assertion does not leave the keystore set for later
            // tests.
            System.clearProperty("keystore." + ks + ".file");
            System.clearProperty("keystore." + ks + ".password");
        }
    }

    @Test
    public void updateReplacesChain() throws Exception {
        String id = insert(null, 100);
        byte[][] chain = der(selfSigned("NEW", keys, -1, 200));
        // Priority 0 is the stored priority of this only set.
        assertTrue(SecurityOps.updateCertificateData(certData(id, null, chain, 0)));
        assertArrayEquals(chain, SecurityOps.getCertificateDataByCertID(id).getCertChainBytes());
    }

    @Test
    public void updateRefusesPriorityOfAnotherSet() throws Exception {
        String first = insert(null, 100);
        String second = insert(null, 200);
        // Asking for priority 0 for the secondary while first holds it is refused, and first is
        // named.
        CertData data = certData(second, null, der(selfSigned("NEW", keys, -1, 200)), 0);
        refused(SystemLog2.clientFormat(6, 1047, first), () -> SecurityOps.updateCertificateData(data));
    }

    @Test
    public void deletePrimaryPromotesSecondary() throws Exception {
        String first = insert(null, 100);
        String second = insert(null, 200);
        // The blank id is skipped: two ids are given and one row is deleted.
        assertEquals(1, SecurityOps.deleteCertificateData(new String[] { first, "  " }));
        // null from scalar means the row is gone.
        assertNull(scalar("SELECT priority FROM tn_cert WHERE cert_id = ?", first));
        assertEquals(0, priority(second));
    }

    @Test
    public void deleteClosesEveryStatementItPrepares() throws Exception {
        String first = insert(null, 100);
        insert(null, 200);
        List<PreparedStatement> prepared = new ArrayList<>();
        try (Connection conn = Datastore.getConnection()) {
            // The proxy passes every call through and records each PreparedStatement handed out.
            Connection recording = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                        Object result = method.invoke(conn, args);
                        if (result instanceof PreparedStatement)
                            prepared.add((PreparedStatement) result);
                        return result;
                    });
            assertEquals(1, SecurityOps.deleteCertificateData(recording, first));
            // Deleting a primary that has a secondary prepares exactly three statements, and every
            // one must be closed.
            assertEquals(3, prepared.size());
            for (PreparedStatement stmt : prepared)
                assertTrue(stmt.isClosed());
        }
    }

    @Test
    public void deleteWithUnknownIdChangesNothing() throws Exception {
        String first = insert(null, 100);
        String second = insert(null, 200);
        String unknown;
        do { // the known id must come first, so that its delete is rolled back
            unknown = "none-" + UUID.randomUUID();
        } while (!new HashSet<>(Arrays.asList(first, unknown)).iterator().next().equals(first));
        String[] ids = { first, unknown };
        refused(SystemLog2.clientFormat(6, 1206, unknown), () -> SecurityOps.deleteCertificateData(ids));
        // Both priorities are unchanged, so the delete of first was undone.
        assertEquals(0, priority(first));
        assertEquals(1, priority(second));
    }

    @Test
    public void setPrimarySwapsAndLogs() throws Exception {
        String first = insert(null, 100);
        String second = insert(null, 200);
        try (Connection conn = Datastore.getConnection()) {
            // Makes second the primary; the two sets swap priorities and one log row is written.
            SecurityOps.setPrimaryCertificate(conn, owner, null, "sign", second);
            assertEquals(0, priority(second));
            assertEquals(1, priority(first));
            assertEquals(1L, scalar("SELECT COUNT(*) FROM tn_activity_log WHERE full_message = ?",
                    SystemLog2.serverFormat(6, 9015, owner, "sign", second)));
            // Making the current primary the primary again is refused.
            refused(SystemLog2.clientFormat(6, 9012, second),
                    () -> SecurityOps.setPrimaryCertificate(conn, owner, null, "sign", second));
            String unknown = "none-" + UUID.randomUUID();
            refused(SystemLog2.clientFormat(6, 1206, unknown),
                    () -> SecurityOps.setPrimaryCertificate(conn, owner, null, "sign", unknown));
        }
    }

    @Test
    public void expiredPrimaryGivesWayToSecondary() throws Exception {
        String partner = "p-" + UUID.randomUUID();
        // The expired set skips the checks, so it holds priority 0 for this partner.
        String old = SecurityOps.insertCertificateData(
                certData(null, partner, der(selfSigned("OLD", keys, -30, -1)), 0), true);
        String valid = insert(partner, 100);
        String primary = insert(null, 100);
        insert(null, 200);
        try (Connection conn = Datastore.getConnection()) {
            // Reading the partner's set passes over the expired primary and promotes valid to 0,
            // as the table checks below show.
            CertData cd = SecurityOps.getCertificateData(conn, owner, partner, "sign");
            assertEquals(valid, cd.getCertificateID());
            assertEquals(0, cd.getPriority());
            // both usable: the primary
            assertEquals(primary, SecurityOps.getCertificateData(conn, owner, null, "sign").getCertificateID());
        }
        assertEquals(0, priority(valid));
        assertEquals(1, priority(old));
    }

    @Test
    public void getByCertIdReadsTheSet() throws Exception {
        CertData data = certData(null, "p-" + UUID.randomUUID(), der(selfSigned("GET", keys, -1, 100)), 0);
        String id = SecurityOps.insertCertificateData(data, false);
        data.setCertificateID(id);
        CertData read = SecurityOps.getCertificateDataByCertID(id);
        // toString is compared in place of equals; the byte arrays are checked separately.
        assertEquals(data.toString(), read.toString());
        assertArrayEquals(data.getCertChainBytes(), read.getCertChainBytes());
        assertArrayEquals(data.getPrivateKeyBytes(), read.getPrivateKeyBytes());
    }

    @Test
    public void gettersReturnTheRowsTheyName() throws Exception {
        String partner = "p-" + UUID.randomUUID();
        // soon expires within the 60-day cut-off used below and later after it; soon gets priority
        // 0 and later 1.
        String soon = insert(partner, 30);
        String later = insert(partner, 400);
        CertData ssl = new CertData(null, owner, null, "ssl", der(selfSigned("SSL", keys, -1, 400)),
                keys.getPrivate().getEncoded());
        String sslId = SecurityOps.insertCertificateData(ssl, false);
        try (Connection conn = Datastore.getConnection()) {
            assertEquals(later,
                    SecurityOps.getCertificateDataWithPriority(conn, owner, partner, "sign", 1).getCertificateID());
            // All sets of the partner and usage, in priority order.
            assertEquals(List.of(soon, later),
                    ids(Arrays.asList(SecurityOps.getAllCertificateData(conn, owner, partner, "sign"))));
            // Only the owner's primaries are returned: soon, not later, plus the ssl set.
            assertEquals(Set.of(soon, sslId), Set.copyOf(ids(SecurityOps.getCertificateDataForOwner(conn, owner))));
            assertEquals(Set.of(soon, later, sslId),
                    Set.copyOf(ids(SecurityOps.getAllCertificateDataForOwner(conn, owner))));
            Timestamp by = new Timestamp(TestCerts.days(60).getTime());
            // Only sets expiring before the cut-off are due for update.
            assertEquals(List.of(soon), ids(SecurityOps.getCertificateDataForUpdate(conn, owner, by)));
            assertEquals(Set.of(soon, later),
                    Set.copyOf(ids(SecurityOps.getCertificateDataForPartnerAndUsage(conn, partner, "sign"))));
        }
        assertEquals(owner, SecurityOps.getOwnerByCertID(later));
    }

    private CertData certData(String id, String partner, byte[][] chain, int priority) throws Exception {
        return new CertData(id, owner, partner, "sign", chain, keys.getPrivate().getEncoded(), priority);
    }

    private String insert(String partner, int days) throws Exception {
        return SecurityOps.insertCertificateData(
                certData(null, partner, der(selfSigned("S" + days, keys, -1, days)), 0), false);
    }

    private String insert(byte[][] chain, byte[] key, boolean skip) throws Exception {
        return SecurityOps.insertCertificateData(new CertData(null, owner, null, "sign", chain, key), skip);
    }

    private static String chainError(String error) {
        return SystemLog2.clientFormat(6, 1026, "sign", error);
    }

    private static void refused(String message, ThrowingRunnable call) {
        // Both the exception type and its exact message must match.
        assertEquals(message, assertThrows(EXMLException.class, call).getMessage());
    }

    private static List<String> ids(Collection<CertData> sets) {
        return sets.stream().map(CertData::getCertificateID).collect(Collectors.toList());
    }

    private static int priority(String certId) throws Exception {
        // Unboxing throws NullPointerException when the row is gone.
        return (Integer) scalar("SELECT priority FROM tn_cert WHERE cert_id = ?", certId);
    }

    private static Object scalar(String sql, String arg) throws Exception {
        try (Connection conn = Datastore.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, arg);
            try (ResultSet rs = stmt.executeQuery()) {
                // null when no row matches.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static void update(Connection conn, String sql, String arg) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, arg);
            stmt.executeUpdate();
        }
    }
}
