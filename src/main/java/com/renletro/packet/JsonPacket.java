/*
 * A packet whose body is a JSON object with HEAD and BODY members, converted to and from bytes in
 * the chosen charset. setBody parses incoming bytes into that object and getBody serializes it, so
 * the base class's framing, parsing and sending all go through JSON here. put and get read and
 * write keys inside the BODY member.
 */
package com.renletro.packet;

import com.renletro.json.JsonObject;
import com.renletro.json.JsonValue;
import com.renletro.util.Logger;

import java.io.UnsupportedEncodingException;

public class JsonPacket extends Packet
{
	private String charset = "UTF-8";

	private JsonObject json = new JsonObject();

	public JsonPacket()
	{
		this("UTF-8");
	}

	public JsonPacket(String charset)
	{
		this.charset = charset;
	}

	@Override
	public boolean isResponse()
	{
		return false;
	}

	/**
	 * Creates and stores an empty HEAD on first access, so getCode returns null rather than
	 * failing when no head exists.
	 */
	private JsonObject getHead()
	{
		JsonObject head = this.json.getJsonObject("HEAD");
		if (head == null)
		{
			head = new JsonObject();
			this.json.set("HEAD", head);
		}
		return head;
	}

	public Integer getCode()
	{
		return getHead().getInteger("CODE");
	}

	public JsonPacket setJsonBody(JsonObject body)
	{
		this.json.set("BODY", body);
		return this;
	}

	public JsonValue getJsonBody()
	{
		return (JsonValue) this.json.get("BODY");
	}

	/**
	 * Creates an empty object as BODY when none exists; if BODY is an array, both put and get
	 * throw.
	 */
	public JsonPacket put(String key, Object value)
	{
		JsonValue body = getJsonBody();
		if (body == null)
		{
			body = new JsonObject();
			setJsonBody((JsonObject) body);
		}
		if ((body instanceof JsonObject))
			((JsonObject) body).set(key, value);
		else
			throw new RuntimeException("不能将值设置到 JSONArray 对象");
		return this;
	}

	public Object get(String key)
	{
		JsonValue body = getJsonBody();
		if (body == null)
			return null;
		if ((body instanceof JsonObject))
			return ((JsonObject) body).get(key);
		throw new RuntimeException("不能从 JSONArray 对象获取值");
	}

	@Override
	public Packet setBody(byte... data)
	{
		try
		{
			// Replaces the whole JSON, which drops earlier puts; if the charset is unknown, the
			// old JSON stays.
			this.json = JsonValue.parseObject(new String(data, this.charset));
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("", e);
		}
		return this;
	}

	@Override
	public byte[] getBody()
	{
		try
		{
			return this.json.toJsonString().getBytes(this.charset);
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error("", e);
		}
		// Reached only when the charset is unsupported.
		return new byte[0];
	}
}
