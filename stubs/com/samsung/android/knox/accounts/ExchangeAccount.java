// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

/**
 * Settings of a new Exchange ActiveSync account for ExchangeAccountPolicy.addNewAccount.
 */
public class ExchangeAccount {

    public String displayName;
    public String emailAddress;
    public String easUser;
    public String easDomain;
    public String serverAddress;
    public String serverPassword;
    public String serverPathPrefix;
    public String senderName;
    public String signature;
    public String protocolVersion;
    public boolean isDefault;
    public boolean useSSL;
    public boolean acceptAllCertificates;
    public boolean emailNotificationVibrateAlways;
    public boolean isNotify;
    public int syncLookback;
    public int syncInterval;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int offPeak;
    public int roamingSchedule;
    public int retrivalSize;
    public int periodCalendar;
    public int syncContacts;
    public int syncCalendar;
    public byte[] certificateData;
    public String certificatePassword;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress, String serverPassword) {
        this.emailAddress = emailAddress;
        this.easUser = easUser;
        this.easDomain = easDomain;
        this.serverAddress = serverAddress;
        this.serverPassword = serverPassword;
    }
}
