/*
 * Static pass-throughs to android.util.Log at the verbose, debug, info and error levels. Each
 * method hands its tag, message and, where given, throwable to the matching Log call unchanged,
 * and the private constructor keeps the class from being instantiated.
 */
package com.galnevan.android.mtk;

import android.util.Log;

/**
 * Logging helper of the MTK toolkit; forwards to android.util.Log.
 */
public final class PBLog {

	private PBLog() {
	}

	public static void logV(String tag, String message) {
		Log.v(tag, message);
	}

	public static void logD(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logD(String tag, String message, Throwable throwable) {
		Log.d(tag, message, throwable);
	}

	public static void logI(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logE(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logE(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
