/*
 * Supplies the target file name and the text line of one entry to be logged.
 */
package com.renletro.logging;

public abstract interface LogEntry
{
	public abstract String getFileName();

	public abstract String getContent();
}
