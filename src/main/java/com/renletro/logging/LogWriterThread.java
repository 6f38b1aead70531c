/*
 * Runs a background loop that drains LogWriter's queue in order and writes each entry to a dated
 * file under a relative logs directory.
 */
package com.renletro.logging;

import com.renletro.util.Logger;

import java.io.File;

class LogWriterThread extends Thread
{
	@Override
	public void run()
	{
		Logger.info("日志文件记录线程已经启动");
		File dir = new File("logs");
		if ((!dir.exists()) || (dir.isFile()))
			dir.mkdirs();
		while (true)
		{
			try
			{
				while (LogWriter.queue.size() > 0)
				{
					LogEntry entry = (LogEntry) LogWriter.queue.remove(0);
					LogWriter.appendLine(LogWriter.logFile(dir, entry.getFileName()), entry.getContent());
					sleep(50L);
				}
				sleep(200L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
