/*
 * Models one request of an API Gateway resource as an IData-codable value. It holds a name,
 * description, inType and an ordered payload list, and indexes each payload by content type in a
 * map that addPayload, setPayloads and clearPayloads keep in step with the list. setIData and
 * getIData convert to and from a record whose payloads are an IData array.
 * extractResourceRequestFromResponse appends payloads from a definition's schema and examples
 * maps. populatePayloadSchemaContentTypes then works on whatever payloads are loaded, expanding a
 * payload keyed by the literal schema into one copy per consumed content type.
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

public class APIResourceRequest implements IDataCodable {
	
	private String name;
	private String description;
	private String inType;
	/**
	 * Keeps every payload in insertion order, duplicates of a content type included, though only
	 * one of them can be reached through payloadMap.
	 */
	private List<APIPayload> payloads = new ArrayList<APIPayload>();
	private Map<String, APIPayload> payloadMap = new HashMap<String, APIPayload>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInType() {
		return inType;
	}

	public void setInType(String inType) {
		this.inType = inType;
	}

	public List<APIPayload> getPayloads() {
		// A read-only view, so callers cannot add through it and leave payloadMap out of step; it
		// still shows later changes.
		return Collections.unmodifiableList(payloads);
	}

	public void setPayloads(List<APIPayload> payloads) {
		// Replaces rather than merges: both collections are emptied first, and a null argument
		// leaves no payloads.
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

		// No payloads gives an empty array, not null, so getIData still writes a payloads entry.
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
		// Each element must be an IData record; registering through addPayload rebuilds the map as
		// well as the list.
		clearPayloads();

		if (null == payloads)
			return;

		for (Object payload : payloads) {
			APIPayload apiPayload = new APIPayload();
			apiPayload.setIData((IData) payload);
			addPayload(apiPayload);
		}
	}

	@Override
	public void setIData(IData idata) {
		// Only keys present in the record are applied and absent ones keep their values, but a
		// present payloads entry replaces every existing payload.
		IDataCursor cursor = idata.getCursor();

		if (cursor.first("name"))
			setName((String) cursor.getValue());

		if (cursor.first("description"))
			setDescription((String) cursor.getValue());

		if (cursor.first("inType"))
			setInType((String) cursor.getValue());

		if (cursor.first("payloads"))
			setPayloadData((Object[]) cursor.getValue());

		cursor.destroy();
	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();

		if (null != this.name)
			ValuesEmulator.put(idata, "name", this.name);

		if (null != this.description)
			ValuesEmulator.put(idata, "description", this.description);

		if (null != this.inType)
			ValuesEmulator.put(idata, "inType", this.inType);

		if (null != this.payloads)
			ValuesEmulator.put(idata, "payloads", getPayloadData());

		return idata;
	}

	/**
	 * Reads an API Gateway resource request definition and populates this
	 * request's name, description and payloads from it
	 * 
	 * @param responseData
	 */
	public void extractResourceRequestFromResponse(IData responseData) {
		if (null == responseData) {
			return;
		}

		// Unlike setIData, this keeps existing payloads and appends new ones, and it does not read
		// inType.
		IDataCursor cursor = responseData.getCursor();

		if (cursor.first("name"))
			setName((String) cursor.getValue());

		if (cursor.first("description"))
			setDescription((String) cursor.getValue());

		// Schema runs before examples so an example can find the schema payload of its content
		// type. For example, schema {application/json: ...} with examples {application/json: s,
		// text/xml: t} gives a JSON payload with schema and sample s, plus a text/xml payload
		// holding only t.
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

		cursor.destroy();
	}

	/**
	 * This function helps populating payload schemas with the given
	 * content types
	 * 
	 * @param consumesContentTypes
	 */
	public void populatePayloadSchemaContentTypes(List<String> consumesContentTypes) {

		// A null or empty list leaves the payloads unchanged, schema entry included.
		if (null == consumesContentTypes || consumesContentTypes.isEmpty())
			return;

		// A separate list is needed because setPayloads empties the stored list before copying,
		// and getPayloads is only a view of it.
		List<APIPayload> newPayloads = new ArrayList<APIPayload>();

		for (APIPayload payload : getPayloads()) {

			// A schema payload, matched in any case, becomes one copy per given type, built from
			// its IData with the content type overwritten; other payloads keep their place and
			// identity. For example, [schema, text/plain] with [application/json, application/xml]
			// becomes [application/json, application/xml, text/plain].
			if ("schema".equalsIgnoreCase(payload.getContentType())) {
				for (String consumesContentType : consumesContentTypes) {
					APIPayload newPayload = new APIPayload();
					newPayload.setIData(payload.getIData());
					newPayload.setContentType(consumesContentType);

					newPayloads.add(newPayload);
				}
			} else
				newPayloads.add(payload);
		}

		// Goes through setPayloads, so of a resulting duplicate content type the later payload is
		// the one in the map.
		setPayloads(newPayloads);
	}

}
