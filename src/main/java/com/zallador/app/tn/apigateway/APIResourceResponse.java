/*
 * Models one response of an API Gateway resource as an IData-codable value. It holds a status
 * code, a description, an ordered payload list with a content-type map kept in step with it, and
 * an ordered list of header parameters. setIData and getIData convert to and from a record whose
 * payloads and headers are IData arrays. extractResourceResponseFromResponse appends payloads from
 * a definition's schema and examples maps and headers from its headers map.
 * populatePayloadSchemaContentTypes then expands a payload keyed by the literal schema into one
 * copy per produced content type.
 */
package com.zallador.app.tn.apigateway;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class APIResourceResponse implements IDataCodable {
	
	private String statusCode;
	private String description;
	/**
	 * Every payload in insertion order; when content types repeat, only the last added one can be
	 * reached through payloadMap.
	 */
	private List<APIPayload> payloads = new ArrayList<APIPayload>();
	/**
	 * Headers are kept only as a list, with no lookup by name, so duplicates stay side by side.
	 */
	private List<APIRequestParameter> headers = new ArrayList<APIRequestParameter>();
	private Map<String, APIPayload> payloadMap = new HashMap<String, APIPayload>();

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<APIPayload> getPayloads() {
		// A read-only view, so callers cannot add through it and bypass the map upkeep in
		// addPayload; it still shows later changes.
		return Collections.unmodifiableList(payloads);
	}

	public void setPayloads(List<APIPayload> payloads) {
		// Empties list and map first, so this replaces rather than merges, and null leaves no
		// payloads.
		clearPayloads();

		if (null == payloads)
			return;

		this.payloads.addAll(payloads);
		// As in addPayload, the later of two payloads sharing a content type wins in the map.
		this.payloadMap.putAll(this.payloads.stream().collect(Collectors.toMap(APIPayload::getContentType, Function.identity(), (earlier, later) -> later)));
	}

	public void addPayload(APIPayload payload) {
		this.payloads.add(payload);
		this.payloadMap.put(payload.getContentType(), payload);
	}

	public void clearPayloads() {
		this.payloads.clear();
		this.payloadMap.clear();
	}

	private IData[] getPayloadData() {
		int len = null == this.payloads ? 0 : this.payloads.size();

		// No payloads gives an empty array rather than null, so getIData always writes a payloads
		// entry.
		if (len == 0)
			return new IData[0];

		IData[] data = new IData[this.payloads.size()];
		for (int i = 0; i < len; i++) {
			APIPayload payload = this.payloads.get(i);
			data[i] = payload.getIData();
		}

		return data;
	}

	private void setPayloadData(Object[] payloads) {
		// Each element must be an IData record; adding through addPayload keeps payloadMap rebuilt
		// alongside the list.
		clearPayloads();

		if (null == payloads)
			return;

		for (Object payload : payloads) {
			APIPayload apiPayload = new APIPayload();
			apiPayload.setIData((IData) payload);
			addPayload(apiPayload);
		}
	}

	public List<APIRequestParameter> getHeaders() {
		return Collections.unmodifiableList(headers);
	}

	public void setHeaders(List<APIRequestParameter> headers) {
		// Replaces every header; null leaves the list empty.
		clearHeaders();

		if (null == headers)
			return;

		this.headers.addAll(headers);
	}

	public void addHeader(APIRequestParameter header) {
		this.headers.add(header);
	}

	public void clearHeaders() {
		this.headers.clear();
	}

	private IData[] getHeaderData() {
		int len = null == this.headers ? 0 : this.headers.size();

		// As with payloads, no headers gives an empty array, so a headers entry is always written.
		if (len == 0)
			return new IData[0];

		IData[] data = new IData[this.headers.size()];
		for (int i = 0; i < len; i++) {
			APIRequestParameter header = this.headers.get(i);
			data[i] = header.getIData();
		}

		return data;
	}

	private void setHeaderData(Object[] headers) {
		clearHeaders();

		if (null == headers)
			return;

		for (Object header : headers) {
			APIRequestParameter apiHeader = new APIRequestParameter();
			apiHeader.setIData((IData) header);
			addHeader(apiHeader);
		}
	}

	@Override
	public void setIData(IData idata) {
		// Keys absent from the record keep their current values, while a present payloads or
		// headers entry replaces all existing items of that kind.
		IDataCursor cursor = idata.getCursor();

		if (cursor.first("statusCode"))
			setStatusCode((String) cursor.getValue());

		if (cursor.first("description"))
			setDescription((String) cursor.getValue());

		if (cursor.first("payloads"))
			setPayloadData((Object[]) cursor.getValue());

		if (cursor.first("headers"))
			setHeaderData((Object[]) cursor.getValue());

		cursor.destroy();
	}

	@Override
	public IData getIData() {
		// Null status code or description is left out of the record, so a later setIData on it
		// leaves those fields as they are.
		IData idata = IDataFactory.create();

		if (null != this.statusCode)
			ValuesEmulator.put(idata, "statusCode", this.statusCode);

		if (null != this.description)
			ValuesEmulator.put(idata, "description", this.description);

		if (null != this.payloads)
			ValuesEmulator.put(idata, "payloads", getPayloadData());

		if (null != this.headers)
			ValuesEmulator.put(idata, "headers", getHeaderData());

		return idata;
	}

	/**
	 * Reads an API Gateway resource response definition and populates this
	 * response's description, payloads and headers from it
	 * 
	 * @param responseData
	 */
	public void extractResourceResponseFromResponse(IData responseData) {
		if (null == responseData) {
			return;
		}

		// Existing payloads and headers are kept and new ones appended; statusCode is not read
		// here and must be set by the caller.
		IDataCursor cursor = responseData.getCursor();

		if (cursor.first("description"))
			setDescription((String) cursor.getValue());

		// Schema runs before examples so a sample can be attached to the schema payload of the
		// same content type instead of creating a second payload.
		if (cursor.first("schema")) {
			IData schema = (IData) cursor.getValue();
			IDataCursor schemaCursor = schema.getCursor();

			while (schemaCursor.next()) {
				APIPayload payload = new APIPayload();
				payload.setContentType(schemaCursor.getKey());
				payload.extractPayloadsFromResponse((IData) schemaCursor.getValue());
				addPayload(payload);
			}
			schemaCursor.destroy();
		}

		if (cursor.first("examples")) {
			IData examples = (IData) cursor.getValue();
			IDataCursor examplesCursor = examples.getCursor();

			// attach samples to existing payloads of the same content type, or add new ones
			while (examplesCursor.next()) {
				if (payloadMap.containsKey(examplesCursor.getKey())) {
					payloadMap.get(examplesCursor.getKey()).setSample((String) examplesCursor.getValue());
				} else {
					APIPayload payload = new APIPayload();
					payload.setContentType(examplesCursor.getKey());
					payload.setSample((String) examplesCursor.getValue());
					addPayload(payload);
				}
			}
			examplesCursor.destroy();
		}

		if (cursor.first("headers")) {
			// Each key of this record is a header name and its value describes the header; name
			// and inType are set on the parameter before the rest is read from that value.
			IData header = (IData) cursor.getValue();
			IDataCursor headerCursor = header.getCursor();
			while (headerCursor.next()) {
				APIRequestParameter respHeader = new APIRequestParameter();
				respHeader.setName(headerCursor.getKey());
				respHeader.setInType("header");
				respHeader.extractRequestParameterFromResponse((IData) headerCursor.getValue());
				addHeader(respHeader);
			}
			headerCursor.destroy();
		}

		cursor.destroy();
	}

	/**
	 * This function helps populating payload schemas with the given
	 * produce content types
	 * 
	 * @param producesContentTypes
	 */
	public void populatePayloadSchemaContentTypes(List<String> producesContentTypes) {
		// A null or empty list leaves the payloads unchanged, schema entry included.
		if (null == producesContentTypes || producesContentTypes.isEmpty())
			return;

		// Built separately because setPayloads clears the stored list, which getPayloads only
		// views, before copying.
		List<APIPayload> newPayloads = new ArrayList<APIPayload>();

		for (APIPayload payload : getPayloads()) {

			// A schema payload, matched in any case, becomes one copy per produced type, built
			// from its IData with the content type overwritten; other payloads keep their
			// position. For example, [schema] with [application/json, text/xml] becomes
			// [application/json, text/xml].
			if ("schema".equalsIgnoreCase(payload.getContentType())) {
				for (String producesContentType : producesContentTypes) {
					APIPayload newPayload = new APIPayload();
					newPayload.setIData(payload.getIData());
					newPayload.setContentType(producesContentType);

					newPayloads.add(newPayload);
				}
			} else
				newPayloads.add(payload);
		}

		// Of a produced type equal to an existing payload's content type, the later payload is the
		// one in the map.
		setPayloads(newPayloads);
	}
}
