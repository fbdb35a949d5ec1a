package com.zallador.app.tn.apigateway;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * A parameter of an API Gateway resource: its name, where it goes (in-type, e.g. "header"), its
 * description and its type.
 */
public class APIRequestParameter implements IDataCodable {

	private String name;
	private String inType;
	private String description;
	private String type;

	public void setName(String name) {
		this.name = name;
	}

	public void setInType(String inType) {
		this.inType = inType;
	}

	@Override
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();

		// An absent key keeps the current value; a value that is not a String throws
		// ClassCastException.
		if (cursor.first("name"))
			setName((String) cursor.getValue());

		if (cursor.first("inType"))
			setInType((String) cursor.getValue());

		cursor.destroy();
		// Reads description and type from the same IData, so one call fills all four fields.
		extractRequestParameterFromResponse(idata);
	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();

		// Only fields that are set are written, so a null field comes back as an absent key.
		if (null != this.name)
			ValuesEmulator.put(idata, "name", this.name);

		if (null != this.inType)
			ValuesEmulator.put(idata, "inType", this.inType);

		if (null != this.description)
			ValuesEmulator.put(idata, "description", this.description);

		if (null != this.type)
			ValuesEmulator.put(idata, "type", this.type);

		return idata;
	}

	/**
	 * Reads the description and type of an API Gateway parameter definition
	 * 
	 * @param parameterData
	 */
	public void extractRequestParameterFromResponse(IData parameterData) {
		// A null definition leaves description and type as they were.
		if (null == parameterData) {
			return;
		}

		IDataCursor cursor = parameterData.getCursor();

		if (cursor.first("description"))
			this.description = (String) cursor.getValue();

		if (cursor.first("type"))
			this.type = (String) cursor.getValue();

		cursor.destroy();
	}
}
