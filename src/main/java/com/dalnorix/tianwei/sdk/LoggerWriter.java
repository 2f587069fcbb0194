/*
 * Formats log lines, drops logcat lines from other processes whose tag holds no keyword, and
 * appends the rest to one compressed buffer held by the singleton. When the buffer reports it is
 * over and auto mode is on, write first hands an unzipped copy to LoggerReader as an "auto_log"
 * upload, then resets the buffer. getCurrentLogs reads the same buffer, and all buffer access is
 * serialized on lockObject.
 */
package com.dalnorix.tianwei.sdk;

import android.annotation.TargetApi;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.BufferBase;
import com.dalnorix.tianwei.sdk.bo.BufferStringImpl;
import com.dalnorix.tianwei.sdk.utils.LoggerTime;
import com.dalnorix.tianwei.sdk.utils.TagKeywords;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 逻辑处理类
 */
class LoggerWriter {

	private static LoggerWriter instance;
	/**
	 * Matches logcat-style lines: a month-day time with three or four numeric parts, a
	 * one-character level, "/", a tag, a pid in parentheses, then a colon; a line that does not
	 * match is never filtered.
	 */
	private static Pattern sPattern = Pattern.compile("^(\\d+-\\d+ \\d+(?:[.:]\\d+){3,4})\\s*(\\w)/(.+?)\\s*\\(\\s*(\\d+)\\)\\s*:.*");
	private BufferBase bufferBase;
	private final Object lockObject = new Object();

	private LoggerWriter() {
		bufferBase = new BufferStringImpl(Logger.logFileMaxSize);
	}

	static synchronized LoggerWriter getInstance() {
		if (instance == null) {
			instance = new LoggerWriter();
		}
		return instance;
	}

	boolean write(String logInfo) {
		// autoUpload takes lockObject again from inside this block; Java monitors are reentrant,
		// so the same thread does not block.
		synchronized (lockObject) {
			if (filter(logInfo)) return false;

			// The upload and reset happen before the new line is added, so the line that caused
			// the overflow starts the fresh buffer; with auto mode off nothing is cleared here and
			// addAndZip alone decides the result.
			if (bufferBase.isOver(logInfo)) {
				if (LoggerService.getInstance().isAuto()) {
					Log.d("logger.Logger","autoUpload");
					autoUpload("auto_log");
					bufferBase.reset();
				}
			}
			return bufferBase.addAndZip(logInfo);
		}
	}

	void write(int priority, String tag, String message) {
		write(buildLogString(priority, tag, message));
	}

	private String buildLogString(int priority, String tag, String msg) {
		SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		String priorityStr;
		String time = f.format(LoggerTime.currentTimeMillis());
		switch (priority) {
			case Log.DEBUG:
				priorityStr = "D/";
				break;
			case Log.INFO:
				priorityStr = "I/";
				break;
			case Log.WARN:
				priorityStr = "W/";
				break;
			case Log.ERROR:
				priorityStr = "E/";
				break;
			case Log.ASSERT:
				priorityStr = "A/";
				break;
			case 8:
				priorityStr = "C/";
				break;
			default:
				priorityStr = "I/";
				break;
		}
		int pid = android.os.Process.myPid();
		// Produces the shape sPattern expects: Log.WARN, tag "net" and msg "x" give "<time>
		// W/net(<pid>): x", and because the pid is this process's own, filter keeps it.
		return time + " " + priorityStr + tag + "(" + String.valueOf(pid) + "): " + msg;
	}

	/**
	 * 返回true表示丢弃该行：来自其他进程且tag不包含任何关键字的logcat行
	 */
	private static boolean filter(String logInfo)
	{
		try {
			Matcher m = sPattern.matcher(logInfo);
			if (!m.matches()) {
				return false;
			}
			int pid = 0;
			Pattern pidPattern = Pattern.compile("\\(\\s*(\\d+)\\)");
			m = pidPattern.matcher(logInfo);
			while (m.find()) {
				String pidStr = m.group();
				// Each match overwrites pid, so the last parenthesised number in the line wins;
				// for "( 123)" the trimmed text between the brackets gives 123.
				pid = Integer.valueOf(pidStr.substring(pidStr.indexOf("(") +1,pidStr.length()-1).trim());
			}
			if (pid == android.os.Process.myPid()) return false;

			String tag = "";
			Pattern tagPattern = Pattern.compile("(\\w)/(.+?)\\s*\\(");
			m = tagPattern.matcher(logInfo);
			while (m.find()) {
				String pidStr = m.group();
				tag = pidStr.substring(pidStr.indexOf("/")+1,pidStr.indexOf("("));
			}
			boolean filterKeyword = false;
			for (String key : TagKeywords.keyWords) {
				if (tag.toLowerCase().contains(key)) {
					filterKeyword = true;
					break;
				}
			}
			// Keys are compared against the lower-cased tag, so only lower-case keys can hit; a
			// parse exception also discards the line.
			if (!filterKeyword) return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	@TargetApi(5)
	private void autoUpload(String type) {
		synchronized (lockObject) {
			LoggerReader reader = new LoggerReader(new AutoInfo(type, ""));
			BufferBase cacheBuffer = this.bufferBase.copy();
			Pair<ByteArrayOutputStream, Boolean> unzip = cacheBuffer.unzip();
			reader.readComplete(unzip.first, unzip.second, false);
		}
	}


	Pair<ByteArrayOutputStream, Boolean> getCurrentLogs() {
		synchronized (lockObject) {
			BufferBase baseBuffer;
			if (!LoggerService.getInstance().isAuto()) {
				baseBuffer = bufferBase;
			} else {
				// In auto mode only a copy is unzipped, and the live buffer stays intact for the
				// overflow upload; otherwise the live buffer is unzipped and then reset, so each
				// call drains it.
				baseBuffer = this.bufferBase.copy();
			}
			Pair<ByteArrayOutputStream, Boolean> unzip = baseBuffer.unzip();
			if (!LoggerService.getInstance().isAuto()) {
				baseBuffer.reset();
			}
			return unzip;
		}
	}
}
