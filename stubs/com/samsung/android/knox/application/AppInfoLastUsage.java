// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.application;

/**
 * Last use of one application.
 */
public class AppInfoLastUsage {

    public String packageName;
    public double usage;
    public long lastAppUsage;
    public long lastLaunchTime;
    public int launchCountPerMonth;
}
