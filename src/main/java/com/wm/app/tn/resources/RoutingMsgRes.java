package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This class contains the message strings and their identifiers related to routing.
 */

public class RoutingMsgRes extends ListResourceBundle
{
	public Object[][] getContents() 
	{
		return contents;
	}
	
	/**
	 * These labels have no placeholders, so they are formatted without arguments.
	 */
	static final Object[][] contents = 
	{ 
			{"7062", "URL:"},
			{"7063", "User name:"},
			{"7065", "Mode:"},
	}; 
}
