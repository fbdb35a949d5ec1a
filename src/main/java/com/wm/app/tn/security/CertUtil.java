package com.wm.app.tn.security;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.security.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Conversions and checks of certificates and keys, and access to the server's keystores. A
 * keystore alias is defined in the settings by keystore.ALIAS.file, keystore.ALIAS.type (PKCS12
 * when not set) and keystore.ALIAS.password, which also opens its keys.
 */
public class CertUtil {

    /**
     * @return the X.509 certificate of the DER bytes, or null for null bytes
     */
    public static X509Certificate bytesToCertificate(byte[] bytes) throws EXMLException {
        if (bytes == null) {
            return null;
        }
        try {
            // The X.509 factory also reads PEM text. Failure messages come from the security
            // bundle, facility 6.
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException ce) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1004), ce);
        }
    }

    /**
     * @return the certificates of the chain, or null for a null chain
     */
    public static X509Certificate[] bytesToCertificateChain(byte[][] chainBytes) throws EXMLException {
        if (chainBytes == null) {
            return null;
        }
        X509Certificate[] chain = new X509Certificate[chainBytes.length];
        for (int i = 0; i < chainBytes.length; i++) {
            try {
                // A null element stays null in the chain, because bytesToCertificate returns null
                // for it.
                chain[i] = bytesToCertificate(chainBytes[i]);
            } catch (EXMLException e) {
                // The message carries the index i of the certificate that failed to parse.
                throw new EXMLException(SystemLog2.clientFormat(6, 1005, i), e);
            }
        }
        return chain;
    }

    /**
     * @return null when the bytes are a chain of certificates, one certificate alone being
     *         self-signed; otherwise what is wrong
     */
    public static String validateChainBytes(byte[][] chainBytes) {
        // A null chain and an empty chain are both rejected.
        if (chainBytes == null || chainBytes.length == 0) {
            return SystemLog2.clientFormat(6, 1022);
        }
        try {
            X509Certificate[] chain = bytesToCertificateChain(chainBytes);
            // A lone certificate must name itself as issuer. Only the names are compared here, not
            // the signature, and longer chains are only parsed.
            if (chain.length == 1 && !chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
                return SystemLog2.clientFormat(6, 1023);
            }
        } catch (EXMLException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * @return null when the chain verifies; otherwise why it does not
     */
    public static String verifyTrusted(String usage, String partnerId, byte[][] chainBytes) {
        try {
            TNChainVerifier.getInstance().verifyChain(bytesToCertificateChain(chainBytes), false);
        } catch (CertificateException | EXMLException e) {
            return SystemLog2.clientFormat(6, 1024, e.getMessage());
        }
        return null;
    }

    /**
     * @return null when there is no key or it is a PKCS#8 RSA private key; otherwise what is wrong
     */
    public static String validatePrivateKey(byte[] keyBytes) {
        // A missing key is accepted, so only a given key is checked.
        if (keyBytes == null) {
            return null;
        }
        try {
            Util.loadRSAPrivateKey(keyBytes);
        } catch (InvalidKeyException ike) {
            // Only an invalid key gives a message here.
            return SystemLog2.clientFormat(6, 1191);
        }
        return null;
    }

    public static boolean isKeyStoreDefined(String keyStoreAliasName, String keyAliasName) {
        // Both aliases must be non-null and non-empty.
        return keyStoreAliasName != null && !keyStoreAliasName.isEmpty()
                && keyAliasName != null && !keyAliasName.isEmpty();
    }

    /**
     * @return an IData with the key's "keyBytes" (PKCS#8) and its chain's "chainBytes" (DER)
     */
    public static IData getCertificateDataFromKeystore(String keyStoreAliasName, String keyAliasName)
            throws EXMLException {
        try {
            KeyStore ks = loadKeyStore(keyStoreAliasName);
            // The keystore password also opens the key. getKey gives null when the alias holds no
            // key.
            Key key = ks.getKey(keyAliasName, Datastore.getSetting("keystore." + keyStoreAliasName + ".password").toCharArray());
            IData data = IDataFactory.create();
            IDataCursor cur = data.getCursor();
            cur.insertAfter("keyBytes", key == null ? null : key.getEncoded());
            cur.insertAfter("chainBytes", chainBytes(ks, keyAliasName));
            // The cursor is released once both entries are in.
            cur.destroy();
            return data;
        } catch (Exception e) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1203, keyStoreAliasName, keyAliasName), e);
        }
    }

    public static byte[][] getCertChainBytesFromKeyStore(String keyStoreAliasName, String keyAliasName)
            throws EXMLException {
        try {
            return chainBytes(loadKeyStore(keyStoreAliasName), keyAliasName);
        } catch (Exception e) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1203, keyStoreAliasName, keyAliasName), e);
        }
    }

    private static KeyStore loadKeyStore(String keyStoreAliasName) throws Exception {
        String prefix = "keystore." + keyStoreAliasName + ".";
        String type = Datastore.getSetting(prefix + "type");
        // PKCS12 when no type is set.
        KeyStore ks = KeyStore.getInstance(type == null ? "PKCS12" : type);
        try (InputStream is = new FileInputStream(Datastore.getSetting(prefix + "file"))) {
            ks.load(is, Datastore.getSetting(prefix + "password").toCharArray());
        }
        return ks;
    }

    private static byte[][] chainBytes(KeyStore ks, String keyAliasName) throws Exception {
        Certificate[] chain = ks.getCertificateChain(keyAliasName);
        // The chain is null when the alias is absent or holds no key entry.
        if (chain == null) {
            throw new KeyStoreException("No certificate chain for key alias " + keyAliasName);
        }
        byte[][] bytes = new byte[chain.length][];
        for (int i = 0; i < chain.length; i++) {
            // Each certificate is kept as DER, in the keystore's order, which starts with the
            // key's own certificate.
            bytes[i] = chain[i].getEncoded();
        }
        return bytes;
    }
}
