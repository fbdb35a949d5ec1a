/*
 * Carries an error code and message as two named slots in a fixed order, built by IntegrationUtil
 * from the "error" object of a response JSON.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;

public class IntegrationError extends TNFixedData
{
	private static final long serialVersionUID = -2434910896707300317L;
	/**
	 * Each index is the slot's position in the array passed to the superclass constructor, so the
	 * two must be changed together.
	 */
	private static final int CODE_IDX = 0;
	private static final int MESSAGE_IDX = 1;

	public IntegrationError()
	{
		this(null, null);
	}
	
	public IntegrationError(String code, String message)
	{
		super(new Object[][] {{"code", code}, {"message", message}});
	}
	
	public String getCode()
	{
		return (String)get(CODE_IDX);
	}

	public void setCode(String code)
	{
		set(CODE_IDX, code);
	}

	public String getMessage()
	{
		return (String)get(MESSAGE_IDX);
	}

	public void setMessage(String message)
	{
		set(MESSAGE_IDX, message);
	}
	
	@Override
	public final String toString()
	{
		String[] arr = {"code: ", getCode(), "\n", 
						"message:      ", getMessage(), "\n"};

		return I18NUtil.concat(arr);
	}
}
