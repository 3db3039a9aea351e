/*
 * Flattens an email account into a Parcel for a Binder call and rebuilds it on the other side.
 * writeToParcel writes the scalar and string fields, then the incoming and outgoing HostAuthSAFE
 * records as nested Parcelables, and the Parcel constructor reads them back in the identical
 * sequence. HostAuthSAFE follows the same pattern on its own, so each server record is written
 * with its class name and restored through its CREATOR. Any field added to one side without the
 * other shifts every later read.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of an Exchange or email account: identity, sync settings, notification flags
 * and the incoming and outgoing server records.
 */
public class ExchangeAccountSAFE implements Parcelable {
    /**
     * Account identity fields; strings may be null and round-trip as null.
     */
    public long mAccountID;
    public String mEmail;
    public String mDisplayName;
    public String mServer;
    public String mLogin;
    public String mDomain;
    /**
     * Booleans travel as one byte each, 1 for true and 0 for false.
     */
    public boolean mSSL;
    public boolean mTLS;
    public boolean mIsDefault;
    public int mNewMessageCount;
    /**
     * The sync schedule and peak-window ints are copied as written; this class does not check or
     * convert their values.
     */
    public int mOffPeakSyncSchedule;
    public int mPeakDays;
    public int mPeakEndMinute;
    public int mPeakStartMinute;
    public int mPeakSyncSchedule;
    public String mProtocolVersion;
    public String mRingtoneUri;
    public int mRoamingSyncSchedule;
    public int mSecurityFlags;
    public String mSecuritySyncKey;
    public String mSenderName;
    public String mSignature;
    public int mSyncCalendar;
    public int mSyncContacts;
    public int mSyncInterval;
    public String mSyncKey;
    public int mSyncLookback;
    public boolean mSyncNotes;
    public boolean mSyncTasks;
    public int mFlags;
    public boolean mEmailNotificationVibrateAlways;
    public boolean mEmailNotificationVibrateWhenSilent;
    /**
     * Either record may be null; writeParcelable then writes a null marker and readParcelable
     * returns null.
     */
    public HostAuthSAFE mHostAuthRecv;
    public HostAuthSAFE mHostAuthSend;

    public ExchangeAccountSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ExchangeAccountSAFE(Parcel in) {
        mAccountID = in.readLong();
        mEmail = in.readString();
        mDisplayName = in.readString();
        mServer = in.readString();
        mLogin = in.readString();
        mDomain = in.readString();
        // Any non-zero byte reads as true, so a sender that wrote 2 would still give true here.
        mSSL = in.readByte() != 0x00;
        mTLS = in.readByte() != 0x00;
        mIsDefault = in.readByte() != 0x00;
        mNewMessageCount = in.readInt();
        mOffPeakSyncSchedule = in.readInt();
        mPeakDays = in.readInt();
        mPeakEndMinute = in.readInt();
        mPeakStartMinute = in.readInt();
        mPeakSyncSchedule = in.readInt();
        mProtocolVersion = in.readString();
        mRingtoneUri = in.readString();
        mRoamingSyncSchedule = in.readInt();
        mSecurityFlags = in.readInt();
        mSecuritySyncKey = in.readString();
        mSenderName = in.readString();
        mSignature = in.readString();
        mSyncCalendar = in.readInt();
        mSyncContacts = in.readInt();
        mSyncInterval = in.readInt();
        mSyncKey = in.readString();
        mSyncLookback = in.readInt();
        mSyncNotes = in.readByte() != 0x00;
        mSyncTasks = in.readByte() != 0x00;
        mFlags = in.readInt();
        mEmailNotificationVibrateAlways = in.readByte() != 0x00;
        mEmailNotificationVibrateWhenSilent = in.readByte() != 0x00;
        // The class loader of HostAuthSAFE lets readParcelable resolve the nested class name that
        // writeParcelable stored. The receive record must be read before the send record because
        // that is the write order.
        mHostAuthRecv = in.readParcelable(HostAuthSAFE.class.getClassLoader());
        mHostAuthSend = in.readParcelable(HostAuthSAFE.class.getClassLoader());
    }

    /**
     * Parcel and the AIDL stubs use this static CREATOR to build ExchangeAccountSAFE instances and
     * arrays from incoming data.
     */
    public static final Creator<ExchangeAccountSAFE> CREATOR = new Creator<ExchangeAccountSAFE>() {
        @Override
        public ExchangeAccountSAFE createFromParcel(Parcel in) {
            return new ExchangeAccountSAFE(in);
        }

        @Override
        public ExchangeAccountSAFE[] newArray(int size) {
            return new ExchangeAccountSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mAccountID);
        dest.writeString(mEmail);
        dest.writeString(mDisplayName);
        dest.writeString(mServer);
        dest.writeString(mLogin);
        dest.writeString(mDomain);
        // Encodes each boolean as 1 or 0 to match the != 0 test in the constructor.
        dest.writeByte((byte) (mSSL ? 1 : 0));
        dest.writeByte((byte) (mTLS ? 1 : 0));
        dest.writeByte((byte) (mIsDefault ? 1 : 0));
        dest.writeInt(mNewMessageCount);
        dest.writeInt(mOffPeakSyncSchedule);
        dest.writeInt(mPeakDays);
        dest.writeInt(mPeakEndMinute);
        dest.writeInt(mPeakStartMinute);
        dest.writeInt(mPeakSyncSchedule);
        dest.writeString(mProtocolVersion);
        dest.writeString(mRingtoneUri);
        dest.writeInt(mRoamingSyncSchedule);
        dest.writeInt(mSecurityFlags);
        dest.writeString(mSecuritySyncKey);
        dest.writeString(mSenderName);
        dest.writeString(mSignature);
        dest.writeInt(mSyncCalendar);
        dest.writeInt(mSyncContacts);
        dest.writeInt(mSyncInterval);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeByte((byte) (mSyncNotes ? 1 : 0));
        dest.writeByte((byte) (mSyncTasks ? 1 : 0));
        dest.writeInt(mFlags);
        dest.writeByte((byte) (mEmailNotificationVibrateAlways ? 1 : 0));
        dest.writeByte((byte) (mEmailNotificationVibrateWhenSilent ? 1 : 0));
        // Writes the class name of each record followed by its fields; flags is passed through so
        // nested writes see the same context.
        dest.writeParcelable(mHostAuthRecv, flags);
        dest.writeParcelable(mHostAuthSend, flags);
    }

    /**
     * Parcelable copy of one server record (incoming or outgoing) of an account, password included.
     */
    public static class HostAuthSAFE implements Parcelable {
        /**
         * The field order here is the wire order of one server record: id, protocol, address,
         * port, login, password, domain, then three flag bytes.
         */
        public long mId;
        public String mProtocol;
        public String mAddress;
        public int mPort;
        public String mLogin;
        public String mPassword;
        public String mDomain;
        public boolean mUseSSL;
        public boolean mUseTLS;
        public boolean mAcceptAllCertificates;

        public HostAuthSAFE() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them.
         */
        protected HostAuthSAFE(Parcel in) {
            // Called through HostAuthSAFE.CREATOR when ExchangeAccountSAFE reads mHostAuthRecv or
            // mHostAuthSend.
            mId = in.readLong();
            mProtocol = in.readString();
            mAddress = in.readString();
            mPort = in.readInt();
            mLogin = in.readString();
            mPassword = in.readString();
            mDomain = in.readString();
            // The three trailing flags use the same 1/0 byte encoding as the outer account's
            // booleans.
            mUseSSL = in.readByte() != 0x00;
            mUseTLS = in.readByte() != 0x00;
            mAcceptAllCertificates = in.readByte() != 0x00;
        }

        public static final Creator<HostAuthSAFE> CREATOR = new Creator<HostAuthSAFE>() {
            @Override
            public HostAuthSAFE createFromParcel(Parcel in) {
                return new HostAuthSAFE(in);
            }

            @Override
            public HostAuthSAFE[] newArray(int size) {
                return new HostAuthSAFE[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must mirror the constructor above exactly; a nested record that reads fewer or more
            // values than it wrote misaligns everything the outer account reads after it,
            // including mHostAuthSend.
            dest.writeLong(mId);
            dest.writeString(mProtocol);
            dest.writeString(mAddress);
            dest.writeInt(mPort);
            dest.writeString(mLogin);
            dest.writeString(mPassword);
            dest.writeString(mDomain);
            dest.writeByte((byte) (mUseSSL ? 1 : 0));
            dest.writeByte((byte) (mUseTLS ? 1 : 0));
            dest.writeByte((byte) (mAcceptAllCertificates ? 1 : 0));
        }
    }
}
