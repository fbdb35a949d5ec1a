/*
 * Names the system properties that ServerManager reads to choose between cloud and default mode.
 */
package com.wm.app.tn.manage;

final public class ServerConstants 
{
	public static final String PROP_INSTALL_CLOUD_MODE = "tn.install.cloud.mode";
	public static final String PROP_CLOUD_MODE = "tn.cloud.mode";
	
	private ServerConstants() 
	{
		// No instantiation
	}
}
