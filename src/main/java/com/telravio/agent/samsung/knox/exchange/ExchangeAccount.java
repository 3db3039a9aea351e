/*
 * Holds one Exchange mail account's settings and converts them between four forms: a database row
 * read through a Cursor, ContentValues for writing that row back, the Knox SDK ExchangeAccount
 * used for provisioning, and account objects from the Knox and older enterprise APIs. The Cursor
 * constructor reads each column only if it exists, so absent columns keep the field initialisers
 * below; it also decrypts the certificate password, loads the certificate bytes from disk and
 * takes the login password from KnoxProviderUtils. toContentValues encrypts the certificate
 * password again but writes neither the login password nor the certificate bytes. Only the Cursor
 * path fills mClientCert and sets mPassowrd from KnoxProviderUtils, so a toExchangeAccount call on
 * an object built by fromAccount or fromOldAccount passes null certificate data and the empty
 * default password.
 */
package com.telravio.agent.samsung.knox.exchange;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.cipher.CipherController;
import com.samsung.android.knox.accounts.Account;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ExchangeAccount {
    private final static String TAG = "ExchangeAccount";

    public enum ExchangeType {
        NORMAL,
        CERT
    }

    /**
     * Status codes kept in mStatus. They look like bit flags, but 18 is 16 | 2, so a bitwise test
     * for STATUS_UPDATE or STATUS_NEW also matches STATUS_DUPLICATE; compare with == when the
     * exact status matters.
     */
    public static final int STATUS_UNKNOWN = 1;
    public static final int STATUS_NEW = 2;
    public static final int STATUS_COMPLETE = 4;
    public static final int STATUS_DELETE = 8;
    public static final int STATUS_UPDATE = 16;
    public static final int STATUS_DUPLICATE = 18;
    public static final int STATUS_PENDING = 32;

    private static final int SYNC_INTERVAL_DEFAULT = -2;
    private static final int SYNC_CALENDAR_DEFAULT = 1;
    private static final int SYNC_CONTACT_DEFAULT = 1;
    private static final String PROTOCAL_VERSION_DEFAULT = "12.1";
    private static final int PEAK_DAYS_DEFAULT = 62;
    /**
     * Peak window defaults are minutes from midnight, as in the examples in toExchangeAccount: 480
     * = 8 * 60 is 08:00 and 1020 = 17 * 60 is 17:00.
     */
    private static final int PEAK_START_TIME_DEFAULT = 480;
    private static final int PEAK_END_TIME_DEFAULT = 1020;
    /**
     * Off-peak starts with the same value as the peak interval, so both schedules match unless the
     * row or source account sets them apart.
     */
    private static final int OFF_PEAK_SYNC_SCHEDULE_DEFAULT = SYNC_INTERVAL_DEFAULT;
    private static final int ROAMING_SYNC_SCHEDULE_DEFAULT = 0;
    private static final int PERIOD_CALENDAR = 4;
    private static final int RETRIVAL_SIZE = 3;
    public static final long ACCOUNT_NOT_FOUND_ID = -1L;

    public static final int TARGET_TOUCHDOWN = 0x00000000;
    public static final int TARGET_SAFE = 0x00000001;
    public static final int TARGET_KNOX = 0x00000002;

    public String mTarget;
    /**
     * Stores the ExchangeType ordinal (NORMAL = 0, CERT = 1) rather than the enum. The Cursor
     * constructor copies the raw column int, so any stored value can appear here.
     */
    public int mExchangeType = ExchangeType.NORMAL.ordinal();

    public long mAccountID;
    public String mDomain;
    public String mClientCertPath;
    /**
     * Kept in plaintext in memory. It is decrypted when read from a row and encrypted again in
     * toContentValues, and it starts as an empty string when no row was read.
     */
    public String mClientCertPassword = "";
    /**
     * Raw certificate file contents. Only the Cursor constructor fills this, and only when the
     * stored path is not blank; otherwise it stays null and toExchangeAccount passes null as
     * certificateData.
     */
    public byte[] mClientCert;
    public boolean mUseSmartCardAuth;
    public String mEmail;
    public String mUserID;
    /**
     * Never read from or written to the row. The Cursor constructor always replaces it with
     * KnoxProviderUtils.getUserPassword(), and the factory methods leave the empty default.
     */
    public String mPassowrd = "";
    public String mServer;
    public int mMailNumberOfPastDaysToSync;
    public String mCorrelationID;
    public String mPayloadDisplayName;
    public boolean mSSL;
    public boolean mTLS = true;
    /**
     * Holds one of the STATUS_ values above, copied unchecked from the "status" column.
     */
    public int mStatus;
    /**
     * Shares the "active" column with mIsDefaultAccount. Both are read from it, and on write
     * mIsDefaultAccount's value is the one stored.
     */
    public boolean mActive;
    public boolean mAcceptAllCertificates;

    public String mProtocolVersion = PROTOCAL_VERSION_DEFAULT;


    public int mPeakDays = PEAK_DAYS_DEFAULT;
    public int mPeakStartMinute = PEAK_START_TIME_DEFAULT;
    public int mPeakEndMinute = PEAK_END_TIME_DEFAULT;
    public int mPeakSyncSchedule = SYNC_INTERVAL_DEFAULT;
    public int mOffPeakSyncSchedule = OFF_PEAK_SYNC_SCHEDULE_DEFAULT;
    public int mRoamingSyncSchedule = ROAMING_SYNC_SCHEDULE_DEFAULT;
    public int mSyncCalendar = SYNC_CALENDAR_DEFAULT;
    public int mSyncContacts = SYNC_CONTACT_DEFAULT;
    public boolean mIsNotify;
    public boolean mSyncTasks;
    public boolean mSyncNotes;
    public int mRetrivalSize = RETRIVAL_SIZE;
    public int mPeriodCalendar = PERIOD_CALENDAR;
    /**
     * Read from the same "active" column as mActive. toContentValues puts it last under that key,
     * so it overrides mActive there.
     */
    public boolean mIsDefaultAccount;

    public String mSignature;
    //Notification
    public boolean mEmailNotificationVibrateAlways;
    public boolean mEmailNotificationVibrateWhenSilent;

    /**
     * Leaves every field at its initialiser. The factory methods start from this and then copy
     * only the fields their source account provides.
     */
    public ExchangeAccount() {
        LogUtil.debug(TAG, "ExchangeAccount-Begin" );
        LogUtil.debug(TAG, "ExchangeAccount-End" );
    }

    /**
     * Each block looks up a column and copies it only when getColumnIndex finds it (a result of -1
     * means the column is absent). A cursor that lacks a column therefore leaves that field's
     * default, for example mProtocolVersion stays "12.1". The cursor must already point at a row.
     */
    public ExchangeAccount(Cursor cursor) {
        LogUtil.debug(TAG, "ExchangeAccount cursor-Begin");
        int iCursorPosition = cursor.getColumnIndex("userid");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mUserID = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("email");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mEmail = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("server");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mServer = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("domain");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mDomain = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("passedsync");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mMailNumberOfPastDaysToSync = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("correlationid");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mCorrelationID = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("payloaddisplayname");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mPayloadDisplayName = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("ssl");
        if ((iCursorPosition <= -1)) {
        } else {
            // Boolean columns are stored as integers, and every value above 0 counts as true, so 0
            // and negative values give false.
            this.mSSL = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("status");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mStatus = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("active");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mActive = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("accountid");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mAccountID = cursor.getLong(iCursorPosition);
        }

        // Loading the certificate here is the only place mClientCert is set. A null or blank path
        // skips the file read entirely.
        iCursorPosition = cursor.getColumnIndex("clientcertpath");
        if (iCursorPosition <= -1) {
        } else {
            this.mClientCertPath = cursor.getString(iCursorPosition);
            if(StringUtils.isNotBlank(mClientCertPath)) {
                mClientCert = getDataFromFile(mClientCertPath);
            }
        }

        iCursorPosition = cursor.getColumnIndex("clientcertpassword");
        if ((iCursorPosition <= -1)) {
        } else {
            // The column holds ciphertext produced by toContentValues. It is decrypted with the
            // shared CipherController so the field is plaintext like the one set by the default
            // constructor.
            this.mClientCertPassword = CipherController.getInstance().decrypt(cursor.getString(iCursorPosition));
        }

        iCursorPosition = cursor.getColumnIndex("exchangetype");
        if ((iCursorPosition <= -1)) {
        } else {
            // Copied as a raw int, with no check that it matches an ExchangeType ordinal.
            this.mExchangeType = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("target");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mTarget = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("protocolversion");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mProtocolVersion = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("tls");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mTLS = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("signature");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mSignature = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("alwaysvibrateonemailnotification");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mEmailNotificationVibrateAlways = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("silentvibrateonemailnotification");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mEmailNotificationVibrateWhenSilent = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("acceptallcertificates");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mAcceptAllCertificates = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("notify");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mIsNotify = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("peakdays");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mPeakDays = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("peakstartminute");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mPeakStartMinute = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("peakendminute");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mPeakEndMinute = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("peaksyncschedule");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mPeakSyncSchedule = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("offpeaksyncschedule");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mOffPeakSyncSchedule = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("roamingsyncSchedule");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mRoamingSyncSchedule = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("synccalendar");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mSyncCalendar = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("synccontacts");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mSyncContacts = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("synctasks");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mSyncTasks = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("syncnotes");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mSyncNotes = cursor.getInt(iCursorPosition) > 0;
        }

        // The "target" column is read a second time here with the same result as the earlier
        // block, so removing either read leaves mTarget unchanged.
        iCursorPosition = cursor.getColumnIndex("target");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mTarget = cursor.getString(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("retrievesize");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mRetrivalSize = cursor.getInt(iCursorPosition);
        }

        iCursorPosition = cursor.getColumnIndex("periodcalendar");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mPeriodCalendar = cursor.getInt(iCursorPosition);
        }

        // Reads "active" again, this time into mIsDefaultAccount, so after construction both flags
        // hold the same value.
        iCursorPosition = cursor.getColumnIndex("active");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mIsDefaultAccount = cursor.getInt(iCursorPosition) > 0;
        }

        iCursorPosition = cursor.getColumnIndex("smartcardauthentication");
        if ((iCursorPosition <= -1)) {
        } else {
            this.mUseSmartCardAuth = cursor.getInt(iCursorPosition) > 0;
        }

        // Runs after every column is read, so the password always comes from KnoxProviderUtils and
        // never from the cursor. Both passwords are masked in the log line below.
        mPassowrd = KnoxProviderUtils.getUserPassword();
        LogUtil.debug(TAG, "mUserID: " + mUserID + " mEmail: " + mEmail + " mServer: " + mServer + " mMailNumberOfPastDaysToSync: " + mMailNumberOfPastDaysToSync + " mCorrelationID: " + mCorrelationID + " mPassowrd: ******"
                + " mPayloadDisplayName: " + mPayloadDisplayName + " mSSL: " + mSSL + " mStatus: " + mStatus + " mActive: " + mActive + " mDomain: "
                + mDomain + " mClientCertPath:" + mClientCertPath + " mAccountID: " + mAccountID + " mExchangeType: " + mExchangeType
                + " mClientCertPath: " + mClientCertPath + " mClientCertPassword: ******" + " mTarget: " + mTarget + " mUseSmartCardAuth: " + mUseSmartCardAuth );

        LogUtil.debug(TAG, "ExchangeAccount cursor-End" );
    }

    /**
     * Builds the row to insert or update, using the same column names the Cursor constructor
     * reads, so a round trip keeps the stored fields. It stores the certificate path but not the
     * certificate bytes or mPassowrd.
     */
    public ContentValues toContentValues() {
        LogUtil.debug(TAG, "toContentValues-Begin" );

        ContentValues contentValues = new ContentValues();

        contentValues.put("correlationid", this.mCorrelationID);
        contentValues.put("userid", this.mUserID);
        contentValues.put("email", this.mEmail);
        contentValues.put("server", this.mServer);
        contentValues.put("passedsync", this.mMailNumberOfPastDaysToSync);
        // Boolean fields are put as Boolean values. The Cursor constructor reads them back with
        // getInt(...) > 0.
        contentValues.put("ssl", this.mSSL);
        contentValues.put("payloaddisplayname", this.mPayloadDisplayName);
        contentValues.put("status", this.mStatus);
        contentValues.put("active", this.mActive);
        contentValues.put("domain", this.mDomain);
        contentValues.put("accountid", this.mAccountID);
        contentValues.put("clientcertpath", this.mClientCertPath);
        // Encrypted before storage so the row never holds the plaintext certificate password. The
        // Cursor constructor reverses this with decrypt.
        contentValues.put("clientcertpassword", CipherController.getInstance().encrypt(this.mClientCertPassword));
        contentValues.put("exchangetype", this.mExchangeType);
        // Always written as 0 whatever the object holds, and no field of this class is loaded from
        // this column.
        contentValues.put("passwordconfigured", 0);
        contentValues.put("signature", this.mSignature);

        contentValues.put("protocolversion", this.mProtocolVersion);
        contentValues.put("alwaysvibrateonemailnotification", this.mEmailNotificationVibrateAlways);
        contentValues.put("silentvibrateonemailnotification", this.mEmailNotificationVibrateWhenSilent);
        contentValues.put("acceptallcertificates", this.mAcceptAllCertificates);
        contentValues.put("peakdays", this.mPeakDays);
        contentValues.put("peakstartminute", this.mPeakStartMinute);
        contentValues.put("peakendminute", this.mPeakEndMinute);
        contentValues.put("peaksyncschedule", this.mPeakSyncSchedule);
        contentValues.put("offpeaksyncschedule", this.mOffPeakSyncSchedule);
        contentValues.put("roamingsyncSchedule", this.mRoamingSyncSchedule);
        contentValues.put("synccalendar", this.mSyncCalendar);
        contentValues.put("synccontacts", this.mSyncContacts);
        contentValues.put("synctasks", this.mSyncTasks);
        contentValues.put("syncnotes", this.mSyncNotes);
        contentValues.put("notify", this.mIsNotify);
        contentValues.put("target", this.mTarget);
        contentValues.put("tls", this.mTLS);
        // Second put under "active". ContentValues keeps the last value for a key, so
        // mIsDefaultAccount replaces the mActive value put earlier.
        contentValues.put("active", this.mIsDefaultAccount);
        contentValues.put("retrievesize", this.mRetrivalSize);
        contentValues.put("periodcalendar", this.mPeriodCalendar);
        contentValues.put("smartcardauthentication", this.mUseSmartCardAuth);

        LogUtil.debug(TAG, "toContentValues-End" );
        return contentValues;
    }

    /**
     * Builds the Knox SDK account for provisioning. The constructor arguments are followed by
     * direct field assignments, some of which repeat the same values. mTLS, mSyncTasks,
     * mSyncNotes, mUseSmartCardAuth, mExchangeType and mEmailNotificationVibrateWhenSilent are not
     * transferred, so changes to them have no effect on the provisioned account.
     */
    public com.samsung.android.knox.accounts.ExchangeAccount toExchangeAccount() {
        com.samsung.android.knox.accounts.ExchangeAccount ea = new com.samsung.android.knox.accounts.ExchangeAccount(
                mEmail, mUserID, mDomain, mServer, mPassowrd);
        ea.displayName = mPayloadDisplayName; //Account Name
        ea.emailAddress = mEmail; //Email Address
        ea.easUser = mUserID; //username
        ea.easDomain = mDomain; //domain
        ea.syncLookback = mMailNumberOfPastDaysToSync; //in days
        // The SDK has a single sync interval field, and it gets the peak schedule. The off-peak
        // schedule goes separately into offPeak below.
        ea.syncInterval = mPeakSyncSchedule;
        ea.isDefault = mIsDefaultAccount;
        // Sender name and server path prefix are fixed to an empty string and null here, since
        // this class has no fields for them.
        ea.senderName = "";
        ea.protocolVersion = mProtocolVersion;

        ea.signature = mSignature;
        ea.emailNotificationVibrateAlways = mEmailNotificationVibrateAlways;

        //Exchange settings
        ea.serverAddress = mServer;
        ea.useSSL = mSSL;
        ea.acceptAllCertificates = mAcceptAllCertificates;
        // mPassowrd is only set by the Cursor constructor. Objects built by fromAccount or
        // fromOldAccount pass the empty default here.
        ea.serverPassword = mPassowrd;
        ea.serverPathPrefix = null;

        // With the defaults this sends 480 (08:00) and 1020 (17:00).
        ea.peakStartTime = mPeakStartMinute; //in terms of minute. ex: for 9.30 AM the value is 9 Hours (9 * 60) + 30
        ea.peakEndTime = mPeakEndMinute; //in terms of minute.  ex: for 5.30 PM the value is 17 Hours(17 * 60) + 30
        ea.peakDays = mPeakDays;
        ea.offPeak = mOffPeakSyncSchedule;
        ea.roamingSchedule = mRoamingSyncSchedule;

        ea.retrivalSize = mRetrivalSize;
        ea.periodCalendar = mPeriodCalendar;

        ea.isNotify = mIsNotify;
        ea.syncContacts = mSyncContacts;
        ea.syncCalendar = mSyncCalendar;

        // Certificate bytes and password are passed even for NORMAL accounts. For objects without
        // a loaded certificate this is null plus an empty or decrypted password.
        ea.certificateData = mClientCert;
        ea.certificatePassword = mClientCertPassword;

        return ea;
    }


    /**
     * Maps an account read from the Knox API into this class. Only the listed fields are copied,
     * so user ID, certificate, password, type and the TLS and SSL flags keep their defaults.
     */
    public static ExchangeAccount fromAccount(Account account) {
        ExchangeAccount exchangeAccount = new ExchangeAccount();
        exchangeAccount.mAccountID = account.id;
        exchangeAccount.mEmail = account.emailAddress;
        exchangeAccount.mPayloadDisplayName = account.displayName;

        exchangeAccount.mEmailNotificationVibrateAlways = account.emailNotificationVibrateAlways;

        // The source stores these as booleans but this class uses ints, so true becomes 1 and
        // false becomes 0.
        exchangeAccount.mSyncCalendar = account.syncCalendar ? 1 : 0;
        exchangeAccount.mSyncContacts = account.syncContacts ? 1 : 0;
        exchangeAccount.mMailNumberOfPastDaysToSync = account.syncLookback; //Email past days to sync
        exchangeAccount.mSignature = account.signature;

        exchangeAccount.mPeakDays = account.peakDays;
        exchangeAccount.mPeakStartMinute = account.peakStartMinute;
        exchangeAccount.mPeakEndMinute = account.peakEndMinute;
        exchangeAccount.mPeakSyncSchedule = account.peakSyncSchedule;
        exchangeAccount.mOffPeakSyncSchedule = account.offPeakSyncSchedule;
        exchangeAccount.mRoamingSyncSchedule = account.roamingSyncSchedule;
        exchangeAccount.mIsDefaultAccount = account.isDefault;
        // With no receive host info, mServer and mDomain stay null. When it exists, the domain
        // field is taken from the host's login value.
        if (account.hostAuthRecv != null) {
            exchangeAccount.mServer = account.hostAuthRecv.address;
            exchangeAccount.mDomain = account.hostAuthRecv.login; //Domain
        }

        return exchangeAccount;
    }

    /**
     * Same mapping as fromAccount for the older enterprise Account type, which uses m-prefixed
     * fields. It also copies the vibrate-when-silent flag, which fromAccount leaves false.
     */
    public static ExchangeAccount fromOldAccount(android.app.enterprise.Account account) {
        ExchangeAccount exchangeAccount = new ExchangeAccount();
        exchangeAccount.mAccountID = account.mId;
        exchangeAccount.mEmail = account.mEmailAddress;
        exchangeAccount.mPayloadDisplayName = account.mDisplayName;

        exchangeAccount.mEmailNotificationVibrateAlways = account.mEmailNotificationVibrateAlways;

        exchangeAccount.mSyncCalendar = account.mSyncCalendar ? 1 : 0;
        exchangeAccount.mSyncContacts = account.mSyncContacts ? 1 : 0;
        exchangeAccount.mMailNumberOfPastDaysToSync = account.mSyncLookback; //Email past days to sync
        exchangeAccount.mSignature = account.mSignature;
        exchangeAccount.mEmailNotificationVibrateWhenSilent = account.mEmailNotificationVibrateWhenSilent;

        exchangeAccount.mPeakDays = account.mPeakDays;
        exchangeAccount.mPeakStartMinute = account.mPeakStartMinute;
        exchangeAccount.mPeakEndMinute = account.mPeakEndMinute;
        exchangeAccount.mPeakSyncSchedule = account.mPeakSyncSchedule;
        exchangeAccount.mOffPeakSyncSchedule = account.mOffPeakSyncSchedule;
        exchangeAccount.mRoamingSyncSchedule = account.mRoamingSyncSchedule;
        exchangeAccount.mIsDefaultAccount = account.mIsDefault;
        // Same null guard as fromAccount. Without host info, server and domain remain null.
        if (account.mHostAuthRecv != null) {
            exchangeAccount.mServer = account.mHostAuthRecv.mAddress;
            exchangeAccount.mDomain = account.mHostAuthRecv.mLogin;
        }

        return exchangeAccount;
    }

    /**
     * Reads the whole file into an array sized from File.length(). Errors are logged rather than
     * thrown, so the caller always gets an array and never an exception.
     */
    private byte[] getDataFromFile(String certFilePath) {
        LogUtil.debug(TAG, "getDataFromFile. :\n" + certFilePath);

        File file = new File(certFilePath);
        // A missing file reports a length of 0, which yields an empty array. The cast to int
        // assumes the file is smaller than Integer.MAX_VALUE bytes.
        byte[] certBytes = new byte [(int)file.length()];
        DataInputStream dataStream = null;

        try {
            dataStream = new DataInputStream(new FileInputStream(file));
            // readFully fills the array completely or throws. If it throws partway, the array is
            // still returned with only the bytes read so far filled in.
            dataStream.readFully(certBytes);
        } catch (FileNotFoundException ex) {
            LogUtil.warning(TAG, "File not found exception. :\n" + certFilePath + ":Error " + ex);
        } catch (IOException ex) {
            LogUtil.warning(TAG, "IOException occured:\n" + certFilePath + ":Error " + ex);
        } finally {
            // The stream is null when opening the file failed, so it is closed only if it was
            // opened. A failure while closing is logged the same way as a read failure.
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ex) {
                    LogUtil.warning(TAG, "IOException occured:\n" + certFilePath + ":Error " + ex);
                }
            }
        }

        // Logged on every path, including after a caught read error, so the reported size is the
        // preallocated length and not proof that the data was read.
        LogUtil.debug(TAG, "getDataFromFile, data obtained successfully and byte array size is:\n" + certBytes.length);
        return certBytes;
    }
}
