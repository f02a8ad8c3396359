/*
 * Wraps android.util.Log with a level gate held in mLogLevel, where each method prints only when
 * mLogLevel is at or below its own level. Errors go further than the console. e captures the
 * caller's stack, sends it as an analytics error report, and hands the message to file. file
 * appends it to a log file named after the current day.
 */
package com.talvavia.fun.utils;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.config.FileConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

	public static final String TAG = LogUtil.class.getName();
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_ERROR = 4;

	// 默认日志打印等级为INFO
	private static int mLogLevel = LOG_LEVEL_INFO;

	/**
	 * Prints only when mLogLevel is DEBUG, so at the default INFO level nothing is written.
	 */
	public static void d(String TAG, String msg) {
		if (mLogLevel <= LOG_LEVEL_DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String TAG, String msg) {
		if (mLogLevel <= LOG_LEVEL_INFO) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String TAG, String msg) {
		if (mLogLevel < LOG_LEVEL_WARNING) {
			Log.w(TAG, msg);
		}
	}

	/**
	 * mLogLevel is never higher than ERROR here, so this branch is taken at every level defined in
	 * this class.
	 */
	public static void e(String TAG, String msg) {
		if (mLogLevel <= LOG_LEVEL_ERROR) {
			// A fresh Throwable records the stack at this call, so the log and the report show
			// where the error was logged from rather than a thrown exception.
			Throwable ex = new Throwable();
			Log.e(TAG, msg);
			Log.e(TAG, Log.getStackTraceString(ex));
			// 友盟异常统计
			MobclickAgent.reportError(FUNApplication.getInstance(), ">>>>>>>>>捕捉到的错误<<<<<<<<<<"+msg + Log.getStackTraceString(ex));
			// ERROR级别日志单独在日志文件中记录
			LogUtil.file("Error-->"+TAG, msg);
		}
	}

	/**
	 * 保存日志文件，在项目中仅打印error等级日志文件，以日期命名
	 */
	public static void file(String tag, String msg) {
		// One Date feeds both formats, so the file name and the entry timestamp always agree, even
		// across midnight.
		Date date = new Date();
		final String dayString = new SimpleDateFormat("yyyy-MM-dd").format(date);
		String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		// 日志文件以日期命名
		String logPath = FileConfig.logBaseUri + dayString;
		try {
			// 文件不存在就自己创建
			if (!FileUtil.fileExists(logPath)) {
				// The sweep of old logs below runs only when the day's file does not yet exist,
				// which is normally the first entry of the day.
				FileUtil.createFile(new File(logPath));
				// 删除一天前的日志
				long monthAgoTime = System.currentTimeMillis() - 24 * 3600 * 1000;
				// Names are in yyyy-MM-dd form, so string order equals date order. Files that sort
				// before yesterday's name are deleted, while yesterday's and today's files stay.
				final String dayAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(monthAgoTime));
				FileUtil.listFilesInFolder(FileConfig.logBaseUri, new FileUtil.ListFilesCallback() {
					@Override
					public void onGetFile(File file) {
						d(TAG, "list log file name-->" + file.getName());
						if (file.getName().compareTo(dayAgo) < 0) {
							FileUtil.safeDeleteFile(file);
						}
					}
				});
			}
			// 第二个参数为true，则追加到文件末尾
			BufferedWriter bw = new BufferedWriter(new FileWriter(logPath, true));
			try {
				// Each entry is a "==time==tag==" header line, then the message, then a blank
				// line.
				bw.write("==");
				bw.write(timeString);
				bw.write("==");
				bw.write(tag);
				bw.write("==");
				bw.newLine();
				bw.write(msg);
				bw.newLine();
				bw.newLine();
				bw.flush();
			} finally {
				// close sits in finally, so the file is released even when a write throws.
				bw.close();
			}
		} catch (Exception e) {
			// Log.e is used directly because LogUtil.e would call file again, which could loop
			// when writing to disk keeps failing.
			Log.e(TAG, getExceptionString(e));
		}
	}

	/**
	 * Appends the current thread's description so callers can see which thread ran this code; it
	 * prints at debug level only.
	 */
	public static void showThread(String tag, String msg) {
		if (mLogLevel <= LOG_LEVEL_DEBUG) {
			Log.d(tag, msg + ":" + Thread.currentThread().toString());
		}
	}

	public static String getExceptionString(Exception e) {
		return Log.getStackTraceString(e);
	}
}
