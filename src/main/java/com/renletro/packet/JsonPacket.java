package com.renletro.packet;

import com.renletro.json.JsonObject;
import com.renletro.json.JsonValue;
import com.renletro.util.Logger;

import java.io.UnsupportedEncodingException;

/**
 * The JSON is held as a JsonObject and is converted to and from charset bytes on every getBody and
 * setBody call.
 */
public class JsonPacket extends Packet
{
	private String charset = "UTF-8";

	private JsonObject json = new JsonObject();

	public JsonPacket()
	{
		this("UTF-8");
	}

	public JsonPacket(String paramString)
	{
		this.charset = paramString;
	}

	@Override
	public boolean isResponse()
	{
		// Always false, so Session never logs JSON frames.
		return false;
	}

	/**
	 * An empty HEAD is created and stored when absent, so even getCode changes the JSON.
	 */
	private JsonObject getHead()
	{
		JsonObject localJsonObject = this.json.getJsonObject("HEAD");
		if (localJsonObject == null)
		{
			localJsonObject = new JsonObject();
			this.json.set("HEAD", localJsonObject);
		}
		return localJsonObject;
	}

	public Integer getCode()
	{
		return getHead().getInteger("CODE");
	}

	public JsonPacket setJsonBody(JsonObject paramJsonObject)
	{
		this.json.set("BODY", paramJsonObject);
		return this;
	}

	public JsonValue getJsonBody()
	{
		return (JsonValue) this.json.get("BODY");
	}

	/**
	 * BODY is created on the first put. It throws if BODY is not a JsonObject.
	 */
	public JsonPacket put(String paramString, Object paramObject)
	{
		JsonValue localJsonValue = getJsonBody();
		if (localJsonValue == null)
		{
			localJsonValue = new JsonObject();
			setJsonBody((JsonObject) localJsonValue);
		}
		if ((localJsonValue instanceof JsonObject))
			((JsonObject) localJsonValue).set(paramString, paramObject);
		else
			throw new RuntimeException("不能将值设置到 JSONArray 对象");
		return this;
	}

	/**
	 * Returns null when there is no BODY, and throws if BODY is not a JsonObject.
	 */
	public Object get(String paramString)
	{
		JsonValue localJsonValue = getJsonBody();
		if (localJsonValue == null)
			return null;
		if ((localJsonValue instanceof JsonObject))
			return ((JsonObject) localJsonValue).get(paramString);
		throw new RuntimeException("不能从 JSONArray 对象获取值");
	}

	@Override
	public Packet setBody(byte... paramVarArgs)
	{
		try
		{
			// Replaces the whole JSON, including HEAD. With an unsupported charset, the old JSON
			// is kept.
			this.json = JsonValue.parseObject(new String(paramVarArgs, this.charset));
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
			Logger.error("", localUnsupportedEncodingException);
		}
		return this;
	}

	@Override
	public byte[] getBody()
	{
		try
		{
			// With an unsupported charset, an empty body is returned.
			return this.json.toJsonString().getBytes(this.charset);
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
			Logger.error("", localUnsupportedEncodingException);
		}
		return new byte[0];
	}
}
