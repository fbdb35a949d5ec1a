package com.zallador.app.tn.eda.processors;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that an event processor hands to a command receiver.
 */
public class EventProcessorCommandContext {

	/**
	 * Not synchronized; a name put twice keeps the last value, and an unknown name gives null.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}
}
