// Stand-in for the host server's API: key helpers.
package com.wm.security;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class Util {

    /** Reads PKCS#8 encoded RSA private key bytes. */
    public static PrivateKey loadRSAPrivateKey(byte[] bytes) throws InvalidKeyException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | RuntimeException e) {
            throw new InvalidKeyException("Not a PKCS#8 RSA private key", e);
        }
    }
}
