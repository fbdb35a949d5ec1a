package com.zallador.app.tn.apigateway;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * A payload of an API Gateway resource: its content type, its schema definition as the gateway
 * gives it, and a sample.
 */
public class APIPayload implements IDataCodable {

	private String contentType;
	private IData schema;
	private String sample;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	@Override
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();

		// An absent key leaves the field as it was; a value of another type throws
		// ClassCastException.
		if (cursor.first("contentType"))
			setContentType((String) cursor.getValue());

		if (cursor.first("schema"))
			this.schema = (IData) cursor.getValue();

		if (cursor.first("sample"))
			setSample((String) cursor.getValue());

		cursor.destroy();
	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();

		// Null fields are left out, so reading the result back with setIData leaves those fields
		// untouched.
		if (null != this.contentType)
			ValuesEmulator.put(idata, "contentType", this.contentType);

		if (null != this.schema)
			ValuesEmulator.put(idata, "schema", this.schema);

		if (null != this.sample)
			ValuesEmulator.put(idata, "sample", this.sample);

		return idata;
	}

	/**
	 * Keeps a payload's schema definition as read from an API Gateway resource definition
	 * 
	 * @param schemaData
	 */
	public void extractPayloadsFromResponse(IData schemaData) {
		// Replaces the schema with the object given.
		this.schema = schemaData;
	}
}
