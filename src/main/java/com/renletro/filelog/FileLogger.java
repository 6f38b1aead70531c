/*
 * Holds one shared queue of log entries that a single background writer thread drains, plus the
 * helpers that thread uses to append each entry to a text file per day. start() creates and starts
 * the writer only while none exists. enqueue() only adds to the queue, so nothing reaches disk
 * until start() has run.
 */
package com.renletro.filelog;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import com.renletro.util.Logger;

public class FileLogger {

	/**
	 * Vector synchronizes each add and remove, so callers can add while the writer thread removes.
	 * 200 is only the initial capacity, not a limit.
	 */
	static List queue = new Vector(200);
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static LogWriterThread writerThread = null;

	public static void start() {
		if (writerThread == null) {
			writerThread = new LogWriterThread();
			writerThread.start();
		}
	}

	public static void enqueue(com.renletro.logging.LogEntry entry) {
		queue.add(entry);
	}

	static File dailyFile(File dir, String prefix) {
		// The name is the prefix, a dash, the current date as yyyyMMdd and ".txt", so a new file
		// begins each day.
		return new File(dir, prefix + "-" + dateFormat.format(new Date(System.currentTimeMillis())) + ".txt");
	}

	static void appendLine(File file, String message) throws IOException {
		// Parent directories are created first so that createNewFile has a directory to create the
		// file in.
		if (!file.exists()) {
			Logger.info("日志文件:文件不存在，创建文件及目录," + file.getAbsolutePath());
			Logger.info("日志文件:" + file.getParentFile().mkdirs());
			Logger.info("日志文件:" + file.createNewFile());
		}
		// The true flag opens the file in append mode, so each message becomes one new line after
		// the existing content.
		PrintWriter out = new PrintWriter(new FileOutputStream(file, true));
		out.println(message);
		out.flush();
		out.close();

	}


}
