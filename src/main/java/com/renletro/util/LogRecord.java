/*
 * A mutable log entry whose setters return the record itself, so calls can be chained. The
 * timestamp is fixed at construction, and the package-private constructor lets only this package
 * create records.
 */
package com.renletro.util;

public class LogRecord {
	private Object payload;
	private String tag = "";
	private int level;
	private long timestamp = System.currentTimeMillis();
	private Throwable error;

	LogRecord() {
	}

	public LogRecord setLevel(int level) {
		this.level = level;
		return this;
	}
	public LogRecord setPayload(Object payload) {
		this.payload = payload;
		return this;
	}
	public LogRecord setTag(String tag) {
		this.tag = tag;
		return this;
	}
	public LogRecord setError(Throwable error) {
		this.error = error;
		return this;
	}
	/**
	 * Labels a record that is already queued, as an info record with this tag.
	 */
	public LogRecord info(String label) {
		// The formatter reads the tag when it builds the line, so this new tag appears if set
		// before then. The printed level letter comes from the formatter's own level, not from
		// this field.
		return setLevel(0).setTag(label);
	}
	public Object getPayload() {
		return payload;
	}
	public String getTag() {
		return tag;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public Throwable getError() {
		return error;
	}

}
