package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This class contains the message strings and their identifiers related to charts.
 */

public class ChartMsgRes extends ListResourceBundle
{
	public Object[][] getContents() 
	{
		return contents;
	}
	
	/**
	 * Keys are message ids as strings, because clientFormat looks them up with String.valueOf(id).
	 * {0} receives the document id.
	 */
	static final Object[][] contents = 
	{ 
			{"24005", "Could not record the success/failure chart data of document {0}."},
			{"24006", "Recorded the system status change of document {0} in the success/failure chart data."},
			{"24007", "Could not record the system status change of document {0} in the success/failure chart data."},
			{"24008", "Recorded the late FA of document {0} in the late FA chart data."},
			{"24009", "Could not record the late FA of document {0} in the late FA chart data."},
	}; 
}
