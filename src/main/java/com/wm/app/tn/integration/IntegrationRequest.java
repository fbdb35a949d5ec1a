/*
 * Pairs the metadata with the content of an outgoing request; IntegrationUtil fills both parts and
 * hands the whole object to a JSON encoder.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;

public class IntegrationRequest extends TNFixedData
{
	private static final long serialVersionUID = 9196009228009645389L;
	private static final int METADATA_IDX = 0;
	private static final int REQUEST_IDX = 1;

	public IntegrationRequest()
	{
		this(null, null);
	}
	
	public IntegrationRequest(IntegrationMetadata metadata, IntegrationContent request)
	{
		super(new Object[][] {{"metadata", metadata}, {"request", request}});
	}
	
	public IntegrationMetadata getMetadata()
	{
		return (IntegrationMetadata)get(METADATA_IDX);
	}

	public void setMetadata(IntegrationMetadata metadata)
	{
		set(METADATA_IDX, metadata);
	}

	public IntegrationContent getRequest()
	{
		return (IntegrationContent)get(REQUEST_IDX);
	}

	public void setRequest(IntegrationContent request)
	{
		set(REQUEST_IDX, request);
	}

	@Override
	public final String toString()
	{
		// Each part's own toString supplies its labelled lines, so the output nests the metadata
		// text and the content text under these two labels.
		String[] arr = {"Metadata: ", getMetadata().toString(), "\n", 
						"Request:      ", getRequest().toString(), "\n"};

		return I18NUtil.concat(arr);
	}
}
