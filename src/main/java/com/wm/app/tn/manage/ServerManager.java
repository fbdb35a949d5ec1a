package com.wm.app.tn.manage;

final public class ServerManager 
{
	public static enum InstallMode
	{
		CLOUD,
		DEFAULT
	};
	
	/**
	 * Utility method to get current install mode
	 * @return Install mode
	 */
	public static InstallMode getInstallMode()
	{
		// Boolean.getBoolean is true only when the property equals "true" ignoring case; unset or
		// any other value gives DEFAULT.
		return Boolean.getBoolean(ServerConstants.PROP_CLOUD_MODE) ? InstallMode.CLOUD : InstallMode.DEFAULT;
	}
	
	/**
	 * Utility method to get installation mode. This utility will not tell exact install mode. It will check
	 * installation property, which is set during installation.
	 * @return Install mode
	 */
	public static InstallMode getInstallationMode()
	{
		// Reads the install-time property rather than tn.cloud.mode, so the two methods may
		// disagree.
		return  Boolean.getBoolean(ServerConstants.PROP_INSTALL_CLOUD_MODE) ? InstallMode.CLOUD : InstallMode.DEFAULT;
	}
}
