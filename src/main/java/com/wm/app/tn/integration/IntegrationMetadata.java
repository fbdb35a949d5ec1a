/*
 * Describes one exchanged document: sender and receiver partner names, document type name and
 * internal document id, kept as four named slots in a fixed order. IntegrationUtil fills it from a
 * BizDocEnvelope, looking up partner ids as display names, and sets it as the metadata part of an
 * IntegrationRequest.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;

public class IntegrationMetadata extends TNFixedData
{
	private static final long serialVersionUID = 1L;
	/**
	 * The indices follow the order of the pairs in the constructor below; adding a field means
	 * appending a pair and a new index.
	 */
	private static final int SENDER_IDX = 0;
	private static final int RECEIVER_IDX = 1;
	private static final int DOCUMENTTYPE_IDX = 2;
	private static final int DOCUMENTID_IDX = 3;

	public IntegrationMetadata()
	{
		// All four slots start null and are set one by one.
		this(null, null, null, null);
	}
	
	public IntegrationMetadata(String sender, String receiver, String documentType, String documentId)
	{
		super(new Object[][] {{"sender", sender},
							  {"receiver", receiver},
							  {"documentType", documentType},
							  {"documentId", documentId}});
	}
	
	public String getSender()
	{
		return (String)get(SENDER_IDX);
	}

	public void setSender(String sender)
	{
		set(SENDER_IDX, sender);
	}

	public String getReceiver()
	{
		return (String)get(RECEIVER_IDX);
	}

	public void setReceiver(String receiver)
	{
		set(RECEIVER_IDX, receiver);
	}
	
	public String getDocumentType()
	{
		return (String)get(DOCUMENTTYPE_IDX);
	}

	public void setDocumentType(String documentType)
	{
		set(DOCUMENTTYPE_IDX, documentType);
	}

	public String getDocumentId()
	{
		return (String)get(DOCUMENTID_IDX);
	}

	public void setDocumentId(String documentId)
	{
		set(DOCUMENTID_IDX, documentId);
	}
	
	@Override
	public final String toString()
	{
		String[] arr = {"sender: ", getSender(), "\n", 
						"receiver:      ", getReceiver(), "\n",
						"documentType:      ", getDocumentType(), "\n",
						"documentId:      ", getDocumentId()};

		return I18NUtil.concat(arr);
	}
}
