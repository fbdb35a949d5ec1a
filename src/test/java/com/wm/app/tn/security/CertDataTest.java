package com.wm.app.tn.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.tn.util.I18NUtil;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

import org.junit.Test;

public class CertDataTest {

    @Test
    public void carriesACertificateSet() throws Exception {
        KeyPair leafKeys = TestCerts.keys();
        KeyPair rootKeys = TestCerts.keys();
        // the root expires before the leaf
        X509Certificate root = TestCerts.selfSigned("Root", rootKeys, -1, 100);
        X509Certificate leaf = TestCerts.cert("Leaf", leafKeys, "Root", rootKeys, -1, 400);
        CertData data = new CertData("c1", "o1", "p1", "decrypt", TestCerts.der(leaf, root),
                leafKeys.getPrivate().getEncoded(), 1);
        data.setKeyStoreAliasName("ks");
        data.setKeyAliasName("key");
        data.setOwnerDisplayName("Owner");
        data.setPartnerDisplayName("Partner");

        CertData copy = new CertData();
        copy.setIData(data.getIData());
        assertEquals(data.toString(), copy.toString());
        assertEquals(1, copy.getPriority());
        assertArrayEquals(data.getCertChainBytes(), copy.getCertChainBytes());
        assertArrayEquals(data.getPrivateKeyBytes(), copy.getPrivateKeyBytes());

        assertEquals(new Timestamp(root.getNotAfter().getTime()).toString(), copy.getExpirationDate());
        assertEquals(leafKeys.getPrivate(), copy.getPrivateKey());
        String text = copy.toString();
        assertTrue(text, text.contains(leaf.getSubjectX500Principal().getName()));
        assertTrue(text, text.matches("(?s).*chain length +2\n.*"));
        assertTrue(text, text.contains(I18NUtil.formatDate(leaf.getNotAfter())));
    }
}
