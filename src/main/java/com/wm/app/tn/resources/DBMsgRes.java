package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This class contains the message strings and their identifiers related to the database.
 */

public class DBMsgRes extends ListResourceBundle
{
	public Object[][] getContents() 
	{
		return contents;
	}
	
	/**
	 * For id 4382, {0} receives the message of the SQL failure.
	 */
	static final Object[][] contents = 
	{ 
			{"4382", "SQLException encountered when retrieving certificate data by keystore alias; error message is {0}."},
	}; 
}
