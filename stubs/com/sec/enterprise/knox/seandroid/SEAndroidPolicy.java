// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.seandroid;

import android.content.Context;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

/**
 * SE Android settings pushed by an admin, kept in memory. Int results are 0 for done and -1 for
 * failed. The agent is the uid of the app that pushed the policy, -1 while none is pushed.
 */
public class SEAndroidPolicy {
    private static final Map<String, byte[]> sPolicy = new HashMap<>();
    private static boolean sAmsEnforce;
    private static boolean sSELinuxEnforcing;
    private static int sAmsLogLevel;
    private static int sAgent = -1;

    public static SEAndroidPolicy getInstance(Context context) {
        return new SEAndroidPolicy();
    }

    public int amsSetEnforce(boolean enforce) {
        synchronized (SEAndroidPolicy.class) {
            sAmsEnforce = enforce;
        }
        return 0;
    }

    public boolean amsGetEnforce() {
        synchronized (SEAndroidPolicy.class) {
            return sAmsEnforce;
        }
    }

    public int amsSetLogLevel(int level) {
        synchronized (SEAndroidPolicy.class) {
            sAmsLogLevel = level;
        }
        return 0;
    }

    public boolean setSELinuxEnforcing() {
        synchronized (SEAndroidPolicy.class) {
            sSELinuxEnforcing = true;
        }
        return true;
    }

    /** True while enforcing. */
    public boolean getSELinuxMode() {
        synchronized (SEAndroidPolicy.class) {
            return sSELinuxEnforcing;
        }
    }

    public int getSEAndroidAgent() {
        synchronized (SEAndroidPolicy.class) {
            return sAgent;
        }
    }

    private static int push(String part, byte[] data) {
        if (data == null) {
            return -1;
        }
        synchronized (SEAndroidPolicy.class) {
            sPolicy.put(part, data.clone());
            sAgent = Process.myUid();
        }
        return 0;
    }

    public int setSEAppContexts(byte[] contexts) {
        return push("seapp_contexts", contexts);
    }

    public int setFileContexts(byte[] contexts) {
        return push("file_contexts", contexts);
    }

    public int setPropertyContexts(byte[] contexts) {
        return push("property_contexts", contexts);
    }

    public int setSELinuxPolicy(byte[] policy) {
        return push("sepolicy", policy);
    }

    /** Drops everything pushed; -1 when nothing was. */
    public int revokeSELinuxPolicy() {
        synchronized (SEAndroidPolicy.class) {
            if (sPolicy.isEmpty()) {
                return -1;
            }
            sPolicy.clear();
            sAgent = -1;
            return 0;
        }
    }
}
