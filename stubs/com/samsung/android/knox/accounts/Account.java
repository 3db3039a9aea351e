// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

/**
 * An e-mail or Exchange account as the account policies keep it.
 */
public class Account {

    private static long sNextId = 1;

    public long id;
    public String displayName;
    public String emailAddress;
    public String senderName;
    public String signature;
    public String protocolVersion;
    public String ringtoneUri;
    public String securitySyncKey;
    public String syncKey;
    public boolean isDefault;
    public boolean emailNotificationVibrateAlways;
    public int flags;
    public int newMessageCount;
    public int securityFlags;
    public int syncInterval;
    public int syncLookback;
    public int peakDays;
    public int peakStartMinute;
    public int peakEndMinute;
    public int peakSyncSchedule;
    public int offPeakSyncSchedule;
    public int roamingSyncSchedule;
    public boolean syncCalendar;
    public boolean syncContacts;
    public boolean syncNotes;
    public boolean syncTasks;
    public HostAuth hostAuthRecv;
    public HostAuth hostAuthSend;

    /** Ids are unique across e-mail and Exchange accounts. */
    static synchronized long nextId() {
        return sNextId++;
    }
}
