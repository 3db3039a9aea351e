/*
 * Sends each log call to logcat and, depending on a level stored in TelravioPreferenceUtils under
 * LOG_LEVEL, appends a comma-separated line to log.txt in the directory chosen by setup. Until
 * setup provides an Application, nothing is written to file and every message goes to logcat. Each
 * write checks the size limit first and rotates a full file into numbered archives log_1.txt to
 * log_10.txt, tracking the next archive number under LOG_FILE_COUNT. setLogLevel switches both the
 * stored level and the size limit, and file writes and level changes share the class lock.
 */
package com.telravio.agent.samsung.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes log to logcat and file.
 */
public final class LogUtil {

    /**
     * Null until setup runs; isLoggable then returns false and showLogcat returns true, warning on
     * each call, so early messages reach logcat only.
     */
    private static Application sApplication;

    /**
     * Directory of log.txt and its archives; setup guarantees a trailing slash so file names can
     * be appended directly.
     */
    private static String sLogPath;
    
    /**
     * When set, a missing log.txt is created through openFileOutput instead of File.createNewFile.
     */
    private static boolean sIsShared;

    private static final String TAG = "LogUtil";

    /**
     * Levels rise with verbosity; a message is filed when the stored level is at least its own, so
     * the default 3 files errors, warnings and info but not debug or verbose.
     */
    private static final int LOG_LEVEL_ERROR = 1;

    private static final int LOG_LEVEL_WARN = 2;

    public static final int LOG_LEVEL_INFO = 3;

    public static final int LOG_LEVEL_DEBUG = 4;

    private static final int LOG_LEVEL_VERBOSE = 5;

    /**
     * Rotation cap: once LOG_FILE_COUNT reaches this value the oldest archive is dropped, leaving
     * at most ten archives beside log.txt.
     */
    private static final int LOG_FILE_MAX_COUNT = 11;
    
    private static final int LOG_FILE_DEFAULT_SIZE = 1024000;// 1M

    private static final int LOG_FILE_MAX_SIZE = 2048000; //2M
    
    public static final String LOG_FILE_NAME = "log.txt";
    
    /**
     * Size limit for log.txt, held only in memory: it starts at the 1M default each time the class
     * loads, and only setLogLevel raises it to the 2M value.
     */
    private static int logFileSize = LOG_FILE_DEFAULT_SIZE ;// 1M
    

    private LogUtil() {
    }

    /**
     * Must run before file logging works; a null logPath falls back to the app's files directory,
     * and any other path gets a trailing slash, e.g. /data/logs becomes /data/logs/.
     */
    public static void setup(Application application, String logPath, boolean isShared) {
        sApplication = application;
        sLogPath = logPath;
        sIsShared = isShared;
    	if(logPath == null){
    		sLogPath = application.getFilesDir() +"/";
    	}else{
    		if(!sLogPath.endsWith("/")){
    			sLogPath = sLogPath+"/";
    		}
    	}
    }

    /**
     * Logcat and file output are decided separately; the other level methods follow the same
     * pattern with their own level and letter.
     */
    public static void info(String tag, String message) {
        if (showLogcat()) {
            Log.i(tag, buildLogcatString(message));
        }

        if (isLoggable(LOG_LEVEL_INFO)) {
            writeToFile(buildString("I", tag, message));
        }
    }

    public static void info(String tag, Throwable e) {
        info(tag, buildThrowableString(e));
    }

    public static void info(String tag, String message, Throwable e) {
        info(tag, buildThrowableString(message, e));
    }

    public static void warning(String tag, String message) {
        if (showLogcat()) {
            Log.w(tag, buildLogcatString(message));
        }

        if (isLoggable(LOG_LEVEL_WARN)) {
            writeToFile(buildString("W", tag, message));
        }
    }

    public static void warning(String tag, Throwable e) {
        warning(tag, buildThrowableString(e));
    }

    public static void warning(String tag, String message, Throwable e) {
        warning(tag, buildThrowableString(message, e));
    }

    public static void error(String tag, String message) {
        if (showLogcat()) {
            Log.e(tag, buildLogcatString(message));
        }

        if (isLoggable(LOG_LEVEL_ERROR)) {
            writeToFile(buildString("E", tag, message));
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        error(tag, buildThrowableString(msg, e));
    }

    public static void error(String tag, Throwable e) {
        error(tag, buildThrowableString(e));
    }

    public static void debug(String tag, String message) {
        if (showLogcat()) {
            Log.d(tag, buildLogcatString(message));
        }

        if (isLoggable(LOG_LEVEL_DEBUG)) {
            writeToFile(buildString("D", tag, message));
        }
    }

    public static void debug(String tag, Throwable e) {
        debug(tag, buildThrowableString(e));
    }

    public static void debug(String tag, String msg, Throwable e) {
        debug(tag, buildThrowableString(msg, e));
    }

    public static void verbose(String tag, String message) {
        if (showLogcat()) {
            Log.v(tag, buildLogcatString(message));
        }

        if (isLoggable(LOG_LEVEL_VERBOSE)) {
            writeToFile(buildString("V", tag, message));
        }
    }

    public static void verbose(String tag, Throwable e) {
        verbose(tag, buildThrowableString(e));
    }

    public static void verbose(String tag, String message, Throwable e) {
        verbose(tag, buildThrowableString(message, e));
    }

    /**
     * Also false before setup, which keeps writeToFile from being reached while sLogPath is still
     * null.
     */
    public static boolean isLoggable(int logLevel) {
        return (sApplication != null) && (getLogLevel() >= logLevel);
    }

    /**
     * Logcat output happens only at stored level exactly 4 or before setup; at 3 or 5 nothing goes
     * to logcat, although level 5 still files every message.
     */
    private static boolean showLogcat() {
        boolean result = false;
        if (sApplication == null) {
            result = true;
            Log.w(TAG, "Application context is null");
        } else {
            result = (getLogLevel() == 4)? true : false;
        }

        return result;
    }

    /**
     * Only ever stores 3 or 4, paired with the 1M or 2M file limit; shares the class lock with
     * writeToFile so the limit does not change mid-write.
     */
    public static synchronized void setLogLevel(boolean isDebug) {
        if (isDebug) {
            TelravioPreferenceUtils.putInt("LOG_LEVEL", 4);
            logFileSize = LOG_FILE_MAX_SIZE;
        } else {
            TelravioPreferenceUtils.putInt("LOG_LEVEL", 3);
            logFileSize = LOG_FILE_DEFAULT_SIZE;
        }
    }

    public static int getLogLevel() {
        return TelravioPreferenceUtils.getInt("LOG_LEVEL", 3);
    }

    /**
     * A null message from the throwable appears as the text null, because StringBuilder appends it
     * that way.
     */
    private static String buildThrowableString(@NonNull Throwable e) {
        StringBuilder builder = new StringBuilder();
        builder.append(e.getMessage()).append("\r\n").append(Log.getStackTraceString(e));
        return builder.toString();
    }

    private static String buildThrowableString(String message, @NonNull Throwable e) {
        StringBuilder builder = new StringBuilder();
        builder.append(message).append("\r\n").append(e.getMessage()).append("\r\n")
                .append(Log.getStackTraceString(e));
        return builder.toString();
    }

    private static String buildLogcatString(String message) {
        StringBuilder builder = new StringBuilder();

        builder.append("(").append(Thread.currentThread().getName()).append(")").append(message);

        return builder.toString();
    }

    /**
     * File line layout: level letter, UTC time, thread id from Process.myTid, thread name, tag and
     * message, comma-separated; commas inside the message are not escaped.
     */
    private static String buildString(String level, String tag, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(level).append(",").append(getUTCTime()).append(",").append(android.os.Process.myTid())
                .append(",").append(Thread.currentThread().getName()).append(",").append(tag).append(",")
                .append(message);
        return builder.toString();
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not safe to share between threads; the Z
     * pattern appends the +0000 offset.
     */
    private static String getUTCTime() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date localTime = new Date();
        return sdf.format(localTime);
    }

    /**
     * Appends one line to log.txt, or rotates and retries by calling itself once the file is full;
     * the retry targets a fresh log.txt because the old one has just been renamed away.
     */
    private static synchronized void writeToFile(String message) {
        File logDirectory = new File(sLogPath);
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        File logFile = new File(sLogPath + LOG_FILE_NAME);
        FileOutputStream fos;
        try {
            // In shared mode the file is created through openFileOutput, with MODE_WORLD_READABLE
            // below Android N and MODE_PRIVATE from N on, and that stream is closed at once.
            if (!logFile.exists()) {
            	if(sIsShared){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        	    fos = sApplication.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE);
                    } else {
		        	    fos = sApplication.openFileOutput(LOG_FILE_NAME, Context.MODE_WORLD_READABLE);
                    }
            		com.telravio.android.utils.IOUtils.closeSilently(fos);
            	}else{
	                logFile.createNewFile();
            	}
            }
            // Writes only if the line's bytes in the default charset still fit under logFileSize;
            // e.g. with the 1024000 limit, a 1023990-byte file and a 20-byte line reach 1024010
            // and trigger rotation instead.
            if ((logFile.length() + (message.getBytes()).length) < logFileSize) {
                FileWriter fileWriter = new FileWriter(logFile, true);
                BufferedWriter bufWritter = new BufferedWriter(fileWriter);
                try {
                    bufWritter.append(message);
                    bufWritter.newLine();
                } finally {
                    com.telravio.android.utils.IOUtils.closeSilently(bufWritter);
                    com.telravio.android.utils.IOUtils.closeSilently(fileWriter);
                }
            } else {
                // LOG_FILE_COUNT is the next archive number, starting at 1 when the preference is
                // absent.
                int fileCount = TelravioPreferenceUtils.getInt("LOG_FILE_COUNT", 1);
                // Full case: with the count at 11, log_1.txt is deleted, log_2 to log_10 each move
                // down one number, and log.txt takes the freed log_10 name; the count stays 11.
                if ((fileCount + 1) > LOG_FILE_MAX_COUNT) {
                    File firstLogFile = new File(sLogPath + "log_1.txt");
                    firstLogFile.delete();

                    for (int i = 2; i < LOG_FILE_MAX_COUNT; i += 1) {
                        File srcFile = new File(sLogPath + "log_" + i + ".txt");
                        File destFile = new File(sLogPath + "log_" + (i - 1) + ".txt");
                        srcFile.renameTo(destFile);
                    }

                    logFile.renameTo(new File(sLogPath + "log_" + (fileCount - 1) + ".txt"));

                    writeToFile(message);
                } else {
                    // Normal case, e.g. count 3: log.txt becomes log_3.txt, the line goes into a
                    // new log.txt, then the count is stored as 4.
                    logFile.renameTo(new File(sLogPath + "log_" + fileCount + ".txt"));
                    writeToFile(message);

                    TelravioPreferenceUtils.putInt("LOG_FILE_COUNT", fileCount + 1);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Error writing to log file ");
            e.printStackTrace();
        }
    }

}
