/*
 * Converts between org.json types and the JsonObject and JsonArray wrappers in both directions.
 * Values are never copied, so a wrapper and the container it came from or went into share one
 * org.json instance.
 */
package com.renletro.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON values carried by JsonPacket, backed by the platform's org.json.
 */
public abstract class JsonValue {

	/**
	 * Text that is not a JSON object throws IllegalArgumentException.
	 */
	public static JsonObject parseObject(String text) {
		try {
			// The text is parsed by org.json. A parse failure is rethrown unchecked, the same way
			// set handles it.
			return new JsonObject(new JSONObject(text));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * org.json values come back as JsonObject or JsonArray; other values are returned as they are.
	 */
	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			// Each call makes a new wrapper around the same org.json value, so edits through it
			// change the parent.
			return new JsonObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArray((JSONArray) value);
		}
		// JSON null becomes Java null, so callers can test with == null.
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * JsonValue instances give their org.json form, maps and lists are converted by org.json.
	 */
	static Object unwrap(Object value) {
		// Hands over the inner org.json value itself. Later changes through the wrapper therefore
		// show in the container it was added to.
		if (value instanceof JsonObject) {
			return ((JsonObject) value).json;
		}
		if (value instanceof JsonArray) {
			return ((JsonArray) value).json;
		}
		return JSONObject.wrap(value);
	}
}
