/*
 * Holds a process-wide keyed map behind static methods; DAReceiver reads its "STATUS" entry and
 * compares it with the login status constants.
 */
package com.telravio.directcontrol;

import java.util.Hashtable;

/**
 * Intermediate the static storage class
 */
public final class Intermediate {
	private static Hashtable<String, Object> mTable = new Hashtable<String, Object>();

	public static final String LOGINSTATUS_LOGGEDIN_SETTINGS = "LOGGED IN SETTINGS";
	public static final String LOGINSTATUS_PROCESSING = "PROCESSING";
	public static final String INITIAL = "";
	
	private Intermediate() {
	}

	public static void setIntermediateObject(String key, Object object) {
		// Hashtable rejects null keys and values with NullPointerException; a missing key reads
		// back as null.
		mTable.put(key, object);
	}
	
	public static Object getIntermediateObject(String key) {
		return mTable.get(key);
	}
	
	public static void removeIntermediateObject(String key) {
		mTable.remove(key);
	}

    public static void removeAllIntermediateObject(){
        mTable.clear();
    }
}
