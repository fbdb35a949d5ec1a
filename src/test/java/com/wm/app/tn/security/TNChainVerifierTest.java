package com.wm.app.tn.security;

import static com.wm.app.tn.security.TestCerts.cert;
import static com.wm.app.tn.security.TestCerts.keys;
import static com.wm.app.tn.security.TestCerts.selfSigned;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.tn.err.SystemLog2;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class TNChainVerifierTest {

    private static KeyPair leafKeys;
    private static KeyPair caKeys;
    private static KeyPair rootKeys;
    private static X509Certificate ca;
    private static X509Certificate root;

    @BeforeClass
    public static void makeCa() throws Exception {
        leafKeys = keys();
        caKeys = keys();
        rootKeys = keys();
        root = selfSigned("ROOT", rootKeys, -10, 400);
        ca = cert("CA", caKeys, "ROOT", rootKeys, -10, 400);
    }

    @Test
    public void verifiesLeafIntermediateRoot() throws Exception {
        X509Certificate leaf = cert("LEAF", leafKeys, "CA", caKeys, -1, 100);
        assertTrue(TNChainVerifier.getInstance().verifyChain(new X509Certificate[] { leaf, ca, root }, false));
    }

    @Test
    public void refusesBrokenChains() throws Exception {
        X509Certificate other = selfSigned("OTHER", leafKeys, -1, 100);
        // issued by CA, but followed by the root
        X509Certificate leaf = cert("LEAF", leafKeys, "CA", caKeys, -1, 100);
        assertRefused(SystemLog2.clientFormat(6, 1213, "LEAF"), leaf, root);
        assertRefused(SystemLog2.clientFormat(6, 1215), other, root);
        // names CA as issuer but is signed with another key
        X509Certificate forged = cert("LEAF", leafKeys, "CA", rootKeys, -1, 100);
        assertRefused(SystemLog2.clientFormat(6, 1214), forged, ca, root);
        X509Certificate expired = cert("OLD", leafKeys, "CA", caKeys, -30, -1);
        assertRefused(SystemLog2.clientFormat(6, 1212, "OLD"), expired, ca, root);
    }

    private static void assertRefused(String message, X509Certificate... chain) {
        try {
            TNChainVerifier.getInstance().verifyChain(chain, false);
            fail("accepted: " + message);
        } catch (CertificateException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
