package com.wm.app.tn.integration;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.IDataUtilExtension;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to ease integration use
 */
public class IntegrationUtil 
{
	private static final String DEFAULT_ENCODING = "UTF8";
	
	/**
	 * Utility method to create integration request from given {@link BizDocEnvelope}.
	 * @param bizdoc BizDocEnvelope
	 * @return String which represents integration request as a JSON document
	 * @throws InvalidDatatypeException
	 * @throws IOException
	 */
	public static String createIntegrationRequest(BizDocEnvelope bizdoc) throws InvalidDatatypeException, IOException
	{
		// Builds metadata and Base64 content, then encodes the whole request as a UTF8 JSON
		// string.
		String jsonString = null;
		byte[] contentData = null;
		IntegrationRequest request = new IntegrationRequest();
		IntegrationMetadata metadata = new IntegrationMetadata();
		metadata.setSender(getPartnerName(bizdoc.getSenderId()));
		metadata.setReceiver(getPartnerName(bizdoc.getReceiverId()));
		metadata.setDocumentId(bizdoc.getInternalId());
		metadata.setDocumentType(bizdoc.getDocType().getName());
		request.setMetadata(metadata);
		
		IntegrationContent content = new IntegrationContent();
		Object bizdocContent = bizdoc.getDeliveryContent();
		
		// Only byte arrays and input streams are handled; any other content leaves contentData
		// null and the Base64 encoding below throws.
		if(bizdocContent instanceof byte[]) 
		{
            contentData = (byte[]) bizdocContent;
        }
		else if(bizdocContent instanceof InputStream)
        {
			contentData = getBytesFromInputStream((InputStream) bizdocContent);
		}
		
		// The content bytes are Base64 encoded as they are, so binary content comes through intact.
		content.setContent(java.util.Base64.getEncoder().encodeToString(contentData));
		content.setType(bizdoc.getDocType().getType());
		content.setEncoding(DEFAULT_ENCODING);
		request.setRequest(content);
		
		IDataJSONCoder jsonCoder = new IDataJSONCoder();
		// The same "UTF8" name must be a valid JSON_ENCODING constant, or valueOf throws
		// IllegalArgumentException.
		jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(DEFAULT_ENCODING));
		
		ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
		jsonCoder.encode(encodedStream, request);
		jsonString = new String(encodedStream.toByteArray(), DEFAULT_ENCODING);

		return jsonString;
	}
	
	/**
	 * Utility method to create {@link IntegrationResponse} object based on a given JSON string(which represents
	 * Integration content)
	 * @param jsonString String (JSON) representation of {@link IntegrationResponse} object
	 * @return {@link IntegrationResponse} object 
	 */
	public static IntegrationResponse getResponse(String jsonString) throws IOException
	{
		IntegrationResponse response = new IntegrationResponse();
		// The JSON is read back as UTF8, the encoding the bytes are made in.
		IData output = IDataUtilExtension.extractDocumentFromJSONBytes(jsonString.getBytes(DEFAULT_ENCODING));
		IData errorData = (IData) ValuesEmulator.get(output, "error");
		
		// Error and response are read independently; either may be absent and stays null.
		if(errorData != null)
		{
			IntegrationError error = new IntegrationError();
			error.setCode(ValuesEmulator.getString(errorData, "code"));
			error.setMessage(ValuesEmulator.getString(errorData, "message"));
			
			response.setError(error);
		}
		
		IData responseIntegration = (IData) ValuesEmulator.get(output, "response");
		
		if(responseIntegration != null)
		{
			IntegrationContent responseContent = new IntegrationContent();
			String encoding = ValuesEmulator.getString(responseIntegration, "encoding");
			
			// A missing or empty encoding falls back to UTF8 for decoding; the decoded content's
			// encoding field is left at the constructor default.
			if(Strings.isEmpty(encoding))
			{
				encoding = DEFAULT_ENCODING;
			}
			
			responseContent.setContent(Base64.decode(ValuesEmulator.getString(responseIntegration, "content"), encoding));
			responseContent.setType(ValuesEmulator.getString(responseIntegration, "type"));
			response.setResponse(responseContent);
		}
		
		return response;
	}
	
	/*
	 * Get partner name from given partner id
	 */
	private static String getPartnerName(String partnerId) throws IOException
	{
		// If the lookup throws, the error is logged and handed on as an IOException.
		ProfileSummary profileSummary = null;
		try 
		{
			profileSummary = ProfileStore.getProfileSummary(partnerId);
		} catch (ProfileStoreException e) 
		{
			SystemLog2.logError(e);
			throw new IOException(e.getLocalizedMessage(), e);
		}
		
		return profileSummary.getDisplayName();
	}
	
	/*
	 * Get bytes from input stream
	 */
	private static byte[] getBytesFromInputStream(InputStream is) throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// 64 KiB read buffer; the whole stream is read into memory until end of stream.
		byte[] buffer = new byte[0xFFFF];

		for (int len = is.read(buffer); len != -1; len = is.read(buffer)) 
		{
			os.write(buffer, 0, len);
		}

		return os.toByteArray();
	}
}
