/*
 * A list-shaped JsonValue over an org.json JSONArray.
 */
package com.renletro.json;

import org.json.JSONArray;

public class JsonArray extends JsonValue {
	final JSONArray json;

	public JsonArray() {
		this(new JSONArray());
	}

	JsonArray(JSONArray json) {
		this.json = json;
	}

	public JsonArray add(Object value) {
		json.put(unwrap(value));
		return this;
	}

	public int size() {
		return json.length();
	}

	public JsonObject getJsonObject(int index) {
		Object value = wrap(json.opt(index));
		// Null for an index out of range or an entry that is not an object. The result shares the
		// inner JSONObject, so changes made through it show in this array.
		return value instanceof JsonObject ? (JsonObject) value : null;
	}
}
