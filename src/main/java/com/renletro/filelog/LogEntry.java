/*
 * Adapts a tag and a list of strings to the logging entry interface. The tag serves as the file
 * name prefix.
 */
package com.renletro.filelog;

import com.renletro.common.IdGenerator;

public class LogEntry implements com.renletro.logging.LogEntry {
	private String tag;
	private String message;

	public LogEntry(String tag, String... contents) {
		this.tag = tag;
		// The contents are joined once, at construction, with a comma separator.
		this.message = IdGenerator.join(contents, ",");
	}
	@Override
	public String getContent() {
		return message;
	}

	@Override
	public String getFileName() {
		return tag;
	}
}
