// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.application;

/**
 * Usage figure of one application.
 */
public class AppInfo {

    public String packageName;
    public double usage;
}
