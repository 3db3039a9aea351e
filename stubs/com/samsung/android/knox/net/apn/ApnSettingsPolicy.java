// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * APN configurations kept in memory by id, with the preferred one.
 */
public class ApnSettingsPolicy {

    private static final Map<Long, ApnSettings> sApns = new LinkedHashMap<>();
    private static long sNextId = 1;
    private static long sPreferredId = -1;

    /** Returns the id given to the new APN. */
    public long createApnSettings(ApnSettings apn) {
        synchronized (ApnSettingsPolicy.class) {
            // Any APN is accepted without checking its fields and is never written to the device's
            // APN list, which the Knox SDK uses.
            apn.id = sNextId++;
            sApns.put(apn.id, apn);
            return apn.id;
        }
    }

    public boolean updateApnSettings(ApnSettings apn) {
        synchronized (ApnSettingsPolicy.class) {
            if (!sApns.containsKey(apn.id)) {
                return false;
            }
            sApns.put(apn.id, apn);
            return true;
        }
    }

    public boolean deleteApn(long id) {
        synchronized (ApnSettingsPolicy.class) {
            if (sPreferredId == id) {
                sPreferredId = -1;
            }
            return sApns.remove(id) != null;
        }
    }

    public ApnSettings getApnSettings(long id) {
        synchronized (ApnSettingsPolicy.class) {
            return sApns.get(id);
        }
    }

    public List<ApnSettings> getApnList() {
        synchronized (ApnSettingsPolicy.class) {
            return new ArrayList<>(sApns.values());
        }
    }

    public boolean setPreferredApn(long id) {
        synchronized (ApnSettingsPolicy.class) {
            if (!sApns.containsKey(id)) {
                return false;
            }
            sPreferredId = id;
            return true;
        }
    }

    public ApnSettings getPreferredApnSettings() {
        synchronized (ApnSettingsPolicy.class) {
            return sApns.get(sPreferredId);
        }
    }
}
