// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** An email or Exchange account as the account policies keep it. */
public class Account {
    public long mId;
    public String mDisplayName;
    public String mEmailAddress;
    public String mSenderName;
    public String mSignature;
    public String mProtocolVersion;
    public String mRingtoneUri;
    public String mSyncKey;
    public String mSecuritySyncKey;
    public boolean mIsDefault;
    public int mFlags;
    public int mNewMessageCount;
    public int mSecurityFlags;
    public int mSyncInterval;
    public int mSyncLookback;
    public int mPeakDays;
    public int mPeakStartMinute;
    public int mPeakEndMinute;
    public int mPeakSyncSchedule;
    public int mOffPeakSyncSchedule;
    public int mRoamingSyncSchedule;
    public boolean mSyncCalendar;
    public boolean mSyncContacts;
    public boolean mSyncTasks;
    public boolean mSyncNotes;
    public boolean mEmailNotificationVibrateAlways;
    public boolean mEmailNotificationVibrateWhenSilent;
    public HostAuth mHostAuthRecv;
    public HostAuth mHostAuthSend;
}
