package com.wm.app.tn.security;

/**
 * Tells whether a profile's certificates come from the server's keystore.
 */
public interface IKeyStoreUserIdentifier {

	/**
	 * Answers per profile id; what an unknown id gives is left to the implementation.
	 */
	boolean ifUsingKeyStore(String profileId);
}
