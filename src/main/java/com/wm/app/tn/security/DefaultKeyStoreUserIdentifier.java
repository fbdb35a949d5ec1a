package com.wm.app.tn.security;

import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ProfileStore;

/**
 * DefaultKeyStoreUserIdentifier reports a profile as using the keystore when the
 * installation mode is the default one and the profile is the server's own profile.
 *
 */
public class DefaultKeyStoreUserIdentifier implements IKeyStoreUserIdentifier {

	
	@Override
	public boolean ifUsingKeyStore(String profileId) {
		
		// A null profileId throws a NullPointerException once the mode is DEFAULT.
		return ServerManager.getInstallationMode() == ServerManager.InstallMode.DEFAULT 
				&& profileId.equals(ProfileStore.getMyID());
	}

}
