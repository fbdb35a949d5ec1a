/*
 * Holds one message body for the integration: its content text, type and encoding, kept as three
 * named slots in a fixed order. IntegrationUtil stores Base64 text here for outgoing requests and
 * decoded text for responses, and each getter and setter reaches its slot by index.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;

public class IntegrationContent extends TNFixedData
{
	private static final long serialVersionUID = -7974586384669655141L;
	private static final int CONTENT_IDX = 0;
	private static final int TYPE_IDX = 1;
	private static final int ENCODING_IDX = 2;

	public IntegrationContent()
	{
		// The no-argument form leaves content and type null and uses the same UTF8 name that
		// IntegrationUtil falls back to.
		this(null, null, "UTF8");
	}
	
	public IntegrationContent(String content, String type, String encoding)
	{
		super(new Object[][] {{"content", content}, {"type", type}, {"encoding", encoding}});
	}
	
	public String getContent()
	{
		return (String)get(CONTENT_IDX);
	}

	public void setContent(String content)
	{
		set(CONTENT_IDX, content);
	}

	public String getType()
	{
		return (String)get(TYPE_IDX);
	}

	public void setType(String type)
	{
		set(TYPE_IDX, type);
	}
	
	public String getEncoding()
	{
		return (String)get(ENCODING_IDX);
	}

	public void setEncoding(String encoding)
	{
		set(ENCODING_IDX, encoding);
	}

	@Override
	public final String toString()
	{
		String[] arr = {"Content: ", getContent(), "\n", 
						"Type:      ", getType(), "\n",
						"Encoding: ", getEncoding()};

		return I18NUtil.concat(arr);
	}
}
