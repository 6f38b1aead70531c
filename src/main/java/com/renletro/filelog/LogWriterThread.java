/*
 * A daemon thread that polls FileLogger's queue and writes each entry to that entry's daily file
 * in a logs directory under the storage root. It ends after one logged message if no storage root
 * is available.
 */
package com.renletro.filelog;

import com.renletro.reader.ReaderLog;
import com.renletro.util.Logger;

import java.io.File;

class LogWriterThread extends Thread {
	LogWriterThread() {
		// As a daemon, the thread does not keep the process alive when other threads finish.
		setDaemon(true);
		setName("FILE-LOGGER");
	}

	@Override
	public void run() {
		try {
			String sdRoot = ReaderLog.getStorageDir();
			if (sdRoot != null) {
				File dir = new File(sdRoot + File.separator + "sunrise"
						+ File.separator + "btreader" + File.separator + "logs");
				if (!dir.exists() || dir.isFile()) {
					dir.mkdirs();
				}
				Logger.info("日志文件记录线程已经启动");
				while (true) {
					try {
						if (FileLogger.queue.size() > 0) {
							// Entries are taken from the front, so lines are written in the order
							// they were queued.
							com.renletro.logging.LogEntry line = (com.renletro.logging.LogEntry) FileLogger.queue.remove(0);
							File file = FileLogger.dailyFile(dir, line.getFileName());
							FileLogger.appendLine(file, line.getContent());
						} else {
							// Waits 200 ms before checking an empty queue again.
							sleep(200);
						}
					} catch (Exception e) {
						// A failure on one entry is caught inside the loop so the thread keeps
						// running. That entry has already been removed and is not retried.
						e.printStackTrace();
					}
				}

			} else {
				Logger.info("无法获取SDCard路径,日志记录失败");
			}
		} catch (Exception e) {
			Logger.info("日志文件记录线程启动");
			e.printStackTrace();
		}
	}

}
