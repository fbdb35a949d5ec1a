/*
 * Checks an X.509 certificate chain ordered leaf first, after an optional reversal. Each
 * certificate's issuer must match the next one's subject and be signed by that next certificate's
 * key. At most one self-signed certificate is allowed, and it must come last. Every certificate
 * also has its extensions and validity dates checked, and expired ones pass only when
 * _allowExpiredChains is set. Failures surface as CertificateException with messages naming the
 * certificate's common name, and getInstance hands out one shared verifier.
 */
package com.wm.app.tn.security;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.B2BCloud;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.ServerException;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extend wmChainVerifier to perform certificate chain verification.
 */
@B2BCloud
public class TNChainVerifier extends wmChainVerifier {

    private static final long serialVersionUID = -1657339734873414349L;
    private static final List<String> COMMON_NAME_KEYS = Arrays.asList("CN", "OID.2.5.4.3", "2.5.4.3");
    /**
     * singleton instance
     */
    private static TNChainVerifier instance;
    
    /**
     * Default constructor
     */
    private TNChainVerifier() {
    	
    }
    
	public boolean verifyChain(X509Certificate[] chain, boolean reversed)
			throws CertificateException {
		try {
			chain = preProcessChain(chain);
		} catch (ServerException se) {
			// Ignore this failure; the chain is verified as given.
		}

		// Arrays.asList is backed by the array, so this reverses chain itself in place.
		if (reversed) 
		  Collections.reverse(Arrays.asList(chain));
		
		

		try {
			int selfSignedCertIndex = -1;
			for (int certIndex = 0; certIndex < chain.length; certIndex++) {
				// At index 0 the value -1 matches the initial selfSignedCertIndex, so the first
				// certificate has no predecessor to link. The link is also skipped right after a
				// self-signed certificate, whose successor is then rejected by the self-signed
				// checks.
				if ((certIndex - 1) != selfSignedCertIndex) {
					if (!chain[certIndex].getSubjectDN().equals(chain[certIndex - 1].getIssuerDN()))
						throw new CertificateException(SystemLog2.clientFormat(6, 1213, getCommonNameFromSubject(chain[certIndex - 1])));

					// Errors here that are not CertificateException, such as a signature mismatch,
					// reach the generic catch below.
					chain[certIndex - 1].verify(chain[certIndex].getPublicKey());
				}

				if (chain[certIndex].getSubjectDN().equals(chain[certIndex].getIssuerDN())) {
					chain[certIndex].verify(chain[certIndex].getPublicKey());
					if (selfSignedCertIndex > -1)
						throw new CertificateException(SystemLog2.clientFormat(6, 1215));

					selfSignedCertIndex = certIndex;
				}

				checkExtensions(chain, certIndex);
				try {
					checkValidity(chain[certIndex]);
				} catch (CertificateExpiredException ce) {
					// Expired certificates are accepted when expired chains are allowed
					if (!_allowExpiredChains) {
						SystemLog2.logInfo(SystemLog2.clientFormat(6,
								1212,
								getCommonNameFromSubject(chain[certIndex])));

						throw ce;
					}
				}
			}

			// A self-signed certificate anywhere but last fails, e.g. index 1 in a chain of 3
			// reports the last certificate's name.
			if (selfSignedCertIndex > -1) {
				if ((chain.length - 1) != selfSignedCertIndex) {
					throw new CertificateException(SystemLog2.clientFormat(6, 1213, getCommonNameFromSubject(chain[chain.length - 1])));
				}
			}
		} catch(CertificateException ce) {
			throw ce;
		}catch (Exception e) {
			// Non-certificate failures lose their detail and get one generic message.
			throw new CertificateException(SystemLog2.clientFormat(6, 1214));

		}

		return true;
	}
	
	

	/**
	 * Matches against the upper-cased DN, so "CN=Foo, O=Bar" yields "FOO". Quoted values keep
	 * their quotes, and if no key matches the whole upper-cased DN is returned.
	 */
	private String getCommonNameFromSubject(X509Certificate x509Certificate) {
		String subject = x509Certificate.getSubjectDN().toString().toUpperCase();
		
		for(String key : COMMON_NAME_KEYS) {
			Pattern pattern = Pattern.compile("(?:^|,\\s?)(?:" + key +"=(?<val>\"(?:[^\"]|\"\")+\"|[^,]+))");
			Matcher m = pattern.matcher(subject);
			if(m.find()) {
				return m.group("val");
			}
		}
		return subject;
	}

	private void checkValidity(X509Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException {
        Date todayDate = new Date();

        // A missing start or end date counts as not yet valid or expired respectively.
        if (certificate.getNotBefore() == null) {
            throw new CertificateNotYetValidException(SystemLog2.clientFormat(6, 1209, getCommonNameFromSubject(certificate)));
        } else if (todayDate.before(certificate.getNotBefore())) {
            throw new CertificateNotYetValidException(SystemLog2.clientFormat(6, 1210, getCommonNameFromSubject(certificate)));
        } else if (certificate.getNotAfter() == null) {
            throw new CertificateExpiredException(SystemLog2.clientFormat(6, 1211, getCommonNameFromSubject(certificate)));
        } else if (todayDate.after(certificate.getNotAfter())) {
            throw new CertificateExpiredException(SystemLog2.clientFormat(6, 1212, getCommonNameFromSubject(certificate)));
        }
    }

    /**
     * <p>
     * Retrieves singleton instance of TNChainVerifier.
     * </p>
     *
     * @return TNChainVerifier instance
     */
    public static TNChainVerifier getInstance() {
    	// The second check inside the lock stops two racing first callers from each creating an
    	// instance.
    	if (instance == null) {
    		synchronized (TNChainVerifier.class) {
				if (null == instance) {
					instance = new TNChainVerifier();
				}
			}
    	}

        return instance;
    }
}
