/*
 * Buffers log entries in a shared queue and provides helpers that append each entry as one line to
 * a dated file. The first call to enqueue starts a single daemon writer thread, which then drains
 * the queue.
 */
package com.renletro.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * enqueue queues entries and starts the writer on first use. LogWriterThread removes them and
 * writes them to disk.
 */
public class LogWriter
{
	/**
	 * Shared with LogWriterThread; a Vector, so each add here and each remove there is
	 * synchronized.
	 */
	static Vector queue = new Vector(200);
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static LogWriterThread writerThread = null;

	public static synchronized void enqueue(LogEntry entry)
	{
		queue.add(entry);
		if (writerThread == null)
		{
			// Created at most once, because the null check runs inside the synchronized method.
			writerThread = new LogWriterThread();
			writerThread.setDaemon(true);
			writerThread.start();
		}
	}

	static File logFile(File dir, String name)
	{
		// The date part changes daily, so each entry name gets a separate file for each day.
		return new File(dir, name + "-" + LogWriter.dateFormat.format(new Date(System.currentTimeMillis())) + ".txt");
	}

	static void appendLine(File file, String line) throws IOException
	{
		if ((!file.exists()) || (file.isDirectory()))
			file.createNewFile();

		// Opened in append mode, so earlier lines stay.
		PrintWriter out = new PrintWriter(new FileOutputStream(file, true));
		out.println(line);
		out.flush();
		out.close();
	}
}
