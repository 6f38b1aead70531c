/*
 * Static entry points that each build a LogRecord, wrap it in a LogFormatter and hand it to
 * LogWriter.enqueue. The record is returned so the caller can still chain on it. The text is
 * produced later, when the formatter's content is requested.
 */
package com.renletro.util;

import com.renletro.logging.LogWriter;

import java.text.SimpleDateFormat;

public class Logger {
	/**
	 * TAG is the file name prefix that every LogFormatter reports.
	 */
	static String TAG = "Service";
	static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	public static LogRecord bytes(byte... data) {
		LogRecord rec = new LogRecord().setLevel(0).setPayload(data);
		dispatch(rec, 0);
		return rec;
	}

	public static LogRecord info(String message) {
		LogRecord rec = new LogRecord().setLevel(0).setPayload(message);
		dispatch(rec, 0);
		return rec;
	}

	public static LogRecord error(String message, Throwable error) {
		LogRecord rec = new LogRecord().setLevel(3).setPayload(message).setError(error);
		dispatch(rec, 3);
		return rec;
	}

	private static void dispatch(LogRecord rec, int level) {
		// The level is passed separately because the formatter picks the level letter from this
		// value.
		LogWriter.enqueue(new LogFormatter(rec, level));
	}
}
