// Stand-in for the host server's API: the base of certificate chain verifiers.
package com.wm.security.cert;

import com.wm.util.ServerException;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class wmChainVerifier implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Whether expired certificates pass; the system property security.allowExpiredChains sets it. */
    protected boolean _allowExpiredChains = Boolean.getBoolean("security.allowExpiredChains");

    /** Returns a copy of the chain in the order given; an empty chain or a null entry fails. */
    protected X509Certificate[] preProcessChain(X509Certificate[] chain) throws ServerException {
        if (chain == null || chain.length == 0) {
            throw new ServerException("Empty certificate chain");
        }
        for (X509Certificate c : chain) {
            if (c == null) {
                throw new ServerException("Certificate chain has a null entry");
            }
        }
        return chain.clone();
    }

    /**
     * Refuses a certificate with a critical extension that is not understood, and an issuing
     * certificate whose basic constraints say it is no CA.
     */
    protected void checkExtensions(X509Certificate[] chain, int index) throws CertificateException {
        X509Certificate c = chain[index];
        if (c.hasUnsupportedCriticalExtension()) {
            throw new CertificateException("Unsupported critical extension in " + c.getSubjectX500Principal());
        }
        if (index > 0 && c.getExtensionValue("2.5.29.19") != null && c.getBasicConstraints() < 0) {
            throw new CertificateException(c.getSubjectX500Principal() + " is not a CA");
        }
    }
}
