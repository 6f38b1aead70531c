/*
 * A map-shaped JsonValue over an org.json JSONObject. Values go in through unwrap and come out
 * through wrap.
 */
package com.renletro.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject extends JsonValue {
	final JSONObject json;

	public JsonObject() {
		this(new JSONObject());
	}

	JsonObject(JSONObject json) {
		this.json = json;
	}

	/**
	 * Null when the key is absent or holds no object.
	 */
	public JsonObject getJsonObject(String key) {
		// Goes through get, so a nested object comes back wrapped and shares its data with this
		// one.
		Object value = get(key);
		return value instanceof JsonObject ? (JsonObject) value : null;
	}

	/**
	 * A null value is stored as JSON null, which get gives back as null.
	 */
	public JsonObject set(String key, Object value) {
		try {
			json.put(key, unwrap(value));
		} catch (JSONException e) {
			// org.json's checked JSONException is rethrown unchecked, so chained set calls need no
			// try block.
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Null when the key is absent or not a number.
	 */
	public Integer getInteger(String key) {
		Object value = json.opt(key);
		// A fraction is truncated by intValue, so 3.9 gives 3. A number stored as text such as "3"
		// is a String and gives null.
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	public Object get(String key) {
		return wrap(json.opt(key));
	}

	public String toJsonString() {
		return json.toString();
	}
}
