/*
 * Static logger that sends messages to Android logcat and, when enabled, keeps an in-memory
 * history of recent messages. Each public entry point goes through logWithClass or logWithMethod,
 * which read the calling class, method and line from the stack to form the tag. The message then
 * passes to logRecord, which splits long messages for logcat and appends to the history. All
 * settings are process-wide static fields, and disable sets the level to NONE, after which every
 * call returns without logging.
 */
package com.mideria.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Logger {
    /**
     * Apart from NONE, level is never compared with a call's severity, so it acts only as an
     * on/off switch and as the severity used by log and logEnter.
     */
    private static LogLevel level = LogLevel.INFO;
    private static boolean logcatEnabled = true;
    private static boolean historyEnabled = false;
    /**
     * Holds at most 1000 entries of the form tag : message, with the oldest dropped first.
     */
    private static List<String> history = new ArrayList<>();

    public enum LogLevel {NONE, VERBOSE, DEBUG, INFO, WARN, ERROR, SECRET}

    /**
     * Helpers for extracting simple class name from fully qualified
     */
    private static String extractSimpleName(String fullName) {
        String simpleName = "";
        if (StringUtils2.isNotBlank(fullName) && fullName.contains(".")) {
            int lastIndex = fullName.lastIndexOf(".");
            // Keeps the text after the last dot, so a.b.Foo gives Foo; a name without a dot, or
            // one whose only dot is its first character, gives an empty string.
            simpleName = (lastIndex > 0) ? fullName.substring(lastIndex + 1) : "";
        }

        return simpleName;
    }

    public static void enableHistory() {
        historyEnabled = true;
    }

    private static void logRecord(LogLevel logLevel, String context, String message) {
        if (level != LogLevel.NONE) {
            if (logcatEnabled) {
                List<String> chunks = new ArrayList<>();
                chunks.add(message);

                int MAX_LENGTH = 1000;
                // Messages over 1000 characters are cut into 1000-character pieces, each logged
                // separately; for example 2500 characters gives pieces of 1000, 1000 and 500.
                if (!StringUtils2.isBlank(message) && message.length() > MAX_LENGTH) {
                    chunks.clear();
                    for (int i = 0; i < message.length(); i += MAX_LENGTH) {
                        chunks.add(
                                (i + MAX_LENGTH < message.length())
                                        ? message.substring(i, i + MAX_LENGTH)
                                        : message.substring(i)
                        );
                    }
                }

                for (String chunk : chunks) {
                    if (logLevel == LogLevel.VERBOSE) {
                        Log.v(context, chunk);
                    } else if (logLevel == LogLevel.DEBUG || logLevel == LogLevel.SECRET) {
                        Log.d(context, chunk);
                    } else if (logLevel == LogLevel.INFO) {
                        Log.i(context, chunk);
                    } else if (logLevel == LogLevel.WARN) {
                        Log.w(context, chunk);
                    } else if (logLevel == LogLevel.ERROR) {
                        Log.e(context, chunk);
                    }
                }
            }

            // History stores the whole, unsplit message, and SECRET messages are kept there only
            // while logcat output is enabled.
            if (historyEnabled && (logcatEnabled || logLevel != LogLevel.SECRET)) {
                if (history.size() >= 1000) {
                    history.remove(0);
                }
                history.add(context + " : " + message);
            }
        }
    }

    private static void logWithMethod(LogLevel logLevel, Object... args) {
        if (level != LogLevel.NONE) {
            CallerInfo callerInfo = getCallerInfo();

            // The method name is also prefixed to the message, so logEnter called from onCreate
            // logs onCreate + followed by a trailing space.
            logRecord(
                    logLevel,
                    (callerInfo == null) ? "<no class info>" : callerInfo.className + " _ " + callerInfo.methodName + " _ " + callerInfo.lineNumber,
                    ((callerInfo == null) ? "" : callerInfo.methodName) + " " + joinArgs(args)
            );
        }
    }

    public static void setLogcatEnabled(boolean enabled) {
        logcatEnabled = enabled;
    }

    public static void log(Object... args) {
        if (level != LogLevel.NONE) {
            logWithClass((level), args);
        }
    }

    public static void disable() {
        level = LogLevel.NONE;
    }

    private static void logWithClass(LogLevel logLevel, Object... args) {
        if (level != LogLevel.NONE) {
            CallerInfo callerInfo = getCallerInfo();
            logRecord(
                    logLevel,
                    (callerInfo == null) ? "<no class info>" : callerInfo.className + " _ " + callerInfo.methodName + " _ " + callerInfo.lineNumber,
                    joinArgs(args)
            );
        }
    }

    public static void verbose(Object... args) {
        if (level != LogLevel.NONE) {
            logWithClass(LogLevel.VERBOSE, args);
        }
    }

    public static void logEnter() {
        if (level != LogLevel.NONE) {
            logWithMethod(level, "+");
        }
    }

    public static void warn(Object... args) {
        if (level != LogLevel.NONE) {
            logWithClass(LogLevel.WARN, args);
        }
    }

    private static CallerInfo getCallerInfo() {
        CallerInfo callerInfo = null;
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

        // The frame is read at a fixed depth of 5, which relies on every public method reaching
        // getCallerInfo through exactly one private helper; adding or removing a wrapper layer
        // changes which frame is reported. A shorter stack yields null and the tag <no class
        // info>.
        if (stElements != null && stElements.length >= 6 && stElements[5] != null) {
            callerInfo = new CallerInfo();

            callerInfo.className = extractSimpleName(stElements[5].getClassName());
            callerInfo.methodName = stElements[5].getMethodName();
            callerInfo.lineNumber = stElements[5].getLineNumber();
        }

        return callerInfo;
    }

    public static void error(Object... args) {
        if (level != LogLevel.NONE) {
            logWithClass(LogLevel.ERROR, args);
        }
    }

    private static String joinArgs(Object... args) {
        StringBuffer logTxt = new StringBuffer();

        for (Object arg : args) {
            // Every argument, the last included, is followed by a space, and null becomes the word
            // null, so ("a", null, 3) gives a null 3 plus a trailing space.
            logTxt.append((arg != null) ? arg.toString() : "null").append(" ");
        }

        return logTxt.toString();
    }

    private static class CallerInfo {
        public String className = "";
        public String methodName = "";
        public int lineNumber = 0;
    }
}
