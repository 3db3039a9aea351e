// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.application;

import java.util.List;

/**
 * One admin's entries of an application control list.
 */
public class AppControlInfo {

    public String adminPackageName;
    public List<String> entries;
}
