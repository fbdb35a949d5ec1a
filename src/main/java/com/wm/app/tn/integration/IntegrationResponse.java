/*
 * Holds what comes back from an integration: an optional error and optional content.
 * IntegrationUtil.getResponse builds it from JSON and sets each part only when the matching object
 * is present, so either getter may return null.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;

public class IntegrationResponse extends TNFixedData
{
	private static final long serialVersionUID = 2527877095914733073L;
	private static final int ERROR_IDX = 0;
	private static final int RESPONSE_IDX = 1;

	public IntegrationResponse()
	{
		this(null, null);
	}
	
	public IntegrationResponse(IntegrationError error, IntegrationContent response)
	{
		super(new Object[][] {{"error", error}, {"response", response}});
	}
	
	public IntegrationError getError()
	{
		return (IntegrationError)get(ERROR_IDX);
	}

	public void setError(IntegrationError error)
	{
		set(ERROR_IDX, error);
	}

	public IntegrationContent getResponse()
	{
		return (IntegrationContent)get(RESPONSE_IDX);
	}

	public void setResponse(IntegrationContent response)
	{
		set(RESPONSE_IDX, response);
	}

	/**
	 * String.valueOf prints a missing part as the text null.
	 */
	@Override
	public final String toString()
	{
		// Either part may be absent (e.g. a successful response carries no error)
		String[] arr = {"Error: ", String.valueOf(getError()), "\n", 
						"Response:      ", String.valueOf(getResponse()), "\n"};

		return I18NUtil.concat(arr);
	}
}
