/*
 * Turns a LogRecord into one text line on demand. The line is prefixed with the time, a level
 * letter, the tail of the record's timestamp and its tag. Each call to getContent also prints the
 * line to standard output.
 */
package com.renletro.util;

import com.renletro.common.BeanFormatter;
import com.renletro.logging.LogEntry;

import java.util.Date;

class LogFormatter implements LogEntry {

	private LogRecord record;
	private int level = 3;

	public LogFormatter(LogRecord record, int level) {
		this.record = record;
		this.level = level;
	}

	@Override
	public String getFileName() {
		// Every entry built here goes to files prefixed with Logger.TAG.
		return Logger.TAG;
	}

	@Override
	public String getContent() {
		Object data = record.getPayload();
		Throwable error = record.getError();
		if (data instanceof byte[]) {
			// A byte payload becomes its length and then a hex dump of at most its first 32 bytes:
			// two 16-byte lines.
			data = "(" + ((byte[]) data).length + ")\r\n" + HexUtil.dump(((byte[]) data), 0, 32);
		}
		String text = null;
		try {
			text = BeanFormatter.describe(data);
		} catch (Exception e) {
			// If describing the payload throws, its plain string form is used instead.
			text = String.valueOf(data);
		}

		// level: 0 info, 1 debug, 2 warn, 3 error
		String msg = Logger.TIME_FORMAT.format(new Date()) + " " + (level == 0 ? "I" : (level == 1 ? "D" : (level == 2 ? "W" : (level == 3 ? "E" : "N")))) + " "
				+ "[" + String.valueOf(record.getTimestamp()).substring(9) + "] " + record.getTag() + "\t" + text
				+ (error == null ? "" : "\r\n" + BeanFormatter.stackTraceToString(error));

		System.out.println(msg);
		return msg;
	}
}
