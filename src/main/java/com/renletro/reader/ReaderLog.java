/*
 * Static file-logging helper. setLogTag stores a tag and starts FileLogger. writeLog, only while
 * external storage is mounted, queues the tag, device model, time and message as one entry under
 * btreader_log.
 */
package com.renletro.reader;

import android.os.Build;
import android.os.Environment;

import com.renletro.filelog.FileLogger;
import com.renletro.filelog.LogEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderLog {

	static String logName = null;
	/**
	 * One array is reused for every entry and refilled on each writeLog call.
	 */
	static String[] logLines = new String[4];
	static FileLogger logWriter = new FileLogger();
	static String logTag = null;

	/**
	 * 设置日志标签
	 */
	public static void setLogTag(String logTag) {
		ReaderLog.logTag = logTag;
		FileLogger.start();
	}
	
	/**
	 * 向日志文件中写入日志
	 */
	public static void writeLog(String message) {
		try{
			if(getStorageDir()!=null){
				Date curDate = new Date(System.currentTimeMillis());			
				// hh is the 12-hour clock, and the pattern has no AM/PM marker.
				String time = new SimpleDateFormat("hh:mm:ss.SSS").format(curDate);		
				String deviceModel=Build.MODEL;
				logLines[0] = logTag;
				logLines[1] = deviceModel;
				logLines[2] = time;
				logLines[3] = message;
				FileLogger.enqueue(new LogEntry("btreader_log", logLines));
			}
			
		}catch(Exception ioe){
			// Failures are printed and are not passed on to the caller.
			ioe.printStackTrace();
		}
	}

	/**
	 * 获取存储的根目录
	 */
	public static String getStorageDir() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);     //判断sd卡是否存在
		if (sdCardExist) {              
			File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
			return sdDir.toString();
	   }
		return null;
	}
}
