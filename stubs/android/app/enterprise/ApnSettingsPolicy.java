// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** APNs the admin created, by id, kept in memory. */
public class ApnSettingsPolicy {
    private static final Map<Long, ApnSettings> sApns = new LinkedHashMap<>();
    private static long sNextId = 1;

    /** The new APN's id, or -1 when it lacks a name or APN. */
    public long createApnSettings(ApnSettings apn) {
        synchronized (ApnSettingsPolicy.class) {
            if (apn == null || apn.name == null || apn.apn == null) {
                return -1;
            }
            apn.id = sNextId++;
            sApns.put(apn.id, apn);
            return apn.id;
        }
    }

    public boolean updateApnSettings(ApnSettings apn) {
        synchronized (ApnSettingsPolicy.class) {
            if (apn == null || !sApns.containsKey(apn.id)) {
                return false;
            }
            sApns.put(apn.id, apn);
            return true;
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

    /** Nothing here chooses a preferred APN, so the device prefers the first one it holds. */
    public ApnSettings getPreferredApnSettings() {
        synchronized (ApnSettingsPolicy.class) {
            return sApns.isEmpty() ? null : sApns.values().iterator().next();
        }
    }
}
