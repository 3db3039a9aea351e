/*
 * Holds one Exchange ActiveSync account configuration and converts it between three forms: a
 * database row, a plist payload dictionary, and ContentValues for writing back. The cursor
 * constructor reads every column of the current row and decrypts the stored client certificate
 * password. toContentValues writes the same columns and encrypts that password again. The
 * NSDictionary constructor walks a list of sub-payloads and dispatches each one: account settings
 * fill the fields, a client certificate is saved to a file and switches the account to certificate
 * authentication, and a root certificate is saved on its own. isSame matches two accounts by
 * server, user ID and domain, and toString gives a log line with the certificate password masked.
 */
package com.telravio.directcontrol.exchange;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.Calendar;

public class ExchangeAccount {
	private static final String TAG = "ExchangeAccount";
	
	public String mUserID;//user id
	public String mEmail;//email address
	public String mServer;//exchange server
	public int mMailNumberOfPastDaysToSync;//Specifies the number of past days to sync mail
	public String mCorrelationID;//correlation ID is a unique id.
	public boolean mSSL;//use SSL
	public boolean mTLS;//support TLS
	public String mPayloadDisplayName;//payload display name
	public int mStatus;//install status
	public boolean mActive;//Flag for indicating if the account is active
	public long mAccountID;//account id
	public String mPassowrd = "";//password
	public int mExchangeType = ExchangeType.NORMAL.ordinal();//Specifies the exchange type.0:user name password;1:certificate
	public String mClientCertPath;//Specifies the file path of the certificate to authenticate the user.
	public String mClientCertPassword = "";//Specifies the password to unlock the certificate.
	public String mDomain;//Specifies the authentication domain
	public String mSignature;//Specifies the signature to be added to outgoing email.
	public String mProtocolVersion = "12.1";//Specifies the active sync protocol version
	public boolean mEmailNotificationVibrateAlways;//vibrate when receive email notification
	public boolean mEmailNotificationVibrateWhenSilent;//vibrate when receive email notification in silent mode
	public boolean mAcceptAllCertificates;//accept all certificates include self-signed
	/**
	 * Holds a 7-bit mask. Values from a payload pass through convertPeakDay before landing here.
	 * The default 62 is binary 0111110, which that bit reversal maps to itself.
	 */
	public int mPeakDays = 62;//Specifies when syncing occurs less frequently (off-peak) and more frequently (peak)
	/**
	 * Both peak bounds are minutes after midnight: 8*60 = 480 is 08:00 and 17*60 = 1020 is 17:00,
	 * the same values as PEAK_START_TIME_DEFAULT and PEAK_END_TIME_DEFAULT.
	 */
	public int mPeakStartMinute = 8*60;//day schedule start time
	public int mPeakEndMinute = 17*60;//day schedule end time
	public int mPeakSyncSchedule = -2;//Specifies the sync frequency during peak synchronization periods defined using Peak Days
	public int mOffPeakSyncSchedule = -2;//Specifies the sync frequency during off-peak synchronization periods
	public int mRoamingSyncSchedul = 0;//Specifies the sync frequency during roaming
	public int mSyncCalendar = 1;//sync calendar
	public int mSyncContacts = 1;//sync contacts
	public boolean mSyncTasks;//sync tasks
	public boolean mSyncNotes;//sync notes
	public boolean mIsNotify;//Specifies whether message arrival sounds will be played on the device.
	public int mTarget;//Specifies which mdm provider will get this account
	/**
	 * For TARGET_AFW accounts this is filled from the EmailMaxAttachmentSize payload key instead
	 * of RetrievalSize.
	 */
	public int mRetrivalSize=3;//The email truncation size.
	public int mPeriodCalendar=4;//Defines the number of weeks of events to sync.
	public String mEASID;//Microsoft Exchange Active Sync Device ID.
	public boolean mUseSmartCardAuth;//use smart card for authentication
	public boolean mEnableTasks;
	public boolean mEnableNotes;
	public int mEmailMaxAttachmentSize=-1;//maximum size of an email attachment
	public String mSMimeSigningCertificateAlias;
	public String mSMimeEncryptionCertificateAlias;
	public String mLoginCertificateAlias;
    public static final String CERTIFICATE_CLIENT_EXCHANGE_NAME = "telravio_cert_EXCHANGE_client";
    public static final String CERTIFICATE_CLIENT_EXCHANGE_FILE_NAME = "telravio_cert_exchange_client.pfx";
    public static final String KNOX_CERT_NAME_PREFIX ="knox_client_cert_";
    public static final String CLIENT_CERT_PASSWORD = "CLIENT_CERT_PASSWORD";
    public static final int DEFAULT_EMAIL_MAX_ATTACHMENT_SIZE = -1;
	
	/**
	 * handleBasicSettings assigns this same value, -1, to mAccountID for every freshly parsed
	 * account.
	 */
	public static final long ACCOUNT_NOT_FOUND_ID = -1;
	/**
	 * The status values are the single bits 1, 2, 4, 8, 16 and 32, except STATUS_DUPLICATE. Its 18
	 * is 16 + 2, so a bit test for STATUS_UPDATE or STATUS_NEW also matches a duplicate status.
	 */
	public static final int STATUS_UNKNOWN = 1;//Unkown account in controller.
    public static final int STATUS_NEW = 1<<1;//new account in controller, send unstall request to TD
    public static final int STATUS_COMPLETE = 1<<2;//complete account in TD
	public static final int STATUS_UPDATE = 1<<4;//update account installed in TD, install or update account in TD
	public static final int STATUS_DELETE = 1<<3;//delete account installed in TD, send request to TD to uninstall
    public static final int STATUS_DUPLICATE = 18;//duplicate or overwritten account installed in TD, send uninstall request
	public static final int STATUS_PENDING = 1<<5;//account is pending on user action.
	
	/**
	 * handleBasicSettings maps the four account payload type strings onto these four target
	 * values.
	 */
	public static final int TARGET_TOUCHDOWN = 0;
	public static final int TARGET_SAFE = 1;
	public static final int TARGET_KNOX = 2;
	public static final int TARGET_AFW = 3;
	public static final int CLIENT_CERT = 1;
	public static final int ROOT_CERT = 0;
	public static final int RESERVED = 0;//Reserved,Do not use
	public static final int DEFAULT_ACCOUNT = 1;

	/**
	 * Each of these defaults except SYNC_LOOK_BACK_DEFAULT equals the initializer of its matching
	 * field; for example, SYNC_INTERVAL_DEFAULT and mPeakSyncSchedule are both -2, and
	 * PERIOD_CALENDAR and mPeriodCalendar are both 4.
	 */
	private static final int ROAMING_SYNC_SCHEDULE_DEFAULT = 0;
	private static final int SYNC_INTERVAL_DEFAULT = -2;//sync as they arrive
	private static final int SYNC_CALENDAR_DEFAULT=1;//calendar should be synced
	private static final int SYNC_CONTACT_DEFAULT=1;//contact should be synced
	private static final int SYNC_LOOK_BACK_DEFAULT=5;//5 days backward
	private static final int PEAK_DAYS_DEFAULT=62;
	private static final int PEAK_START_TIME_DEFAULT=480;
	private static final int PEAK_END_TIME_DEFAULT=1020;
	private static final int OFF_PEAK_SYNC_SCHEDULE_DEFAULT = SYNC_INTERVAL_DEFAULT;
	private static final int RETRIVAL_SIZE = 3;
	private static final int PERIOD_CALENDAR = 4;//4 weeks
	private static final String PROTOCAL_VERSION_DEFAULT = "12.1";//default protocal version
	
	/**
	 * Only ordinal() of these constants is stored, so NORMAL is 0 and CERT is 1. The declaration
	 * order must stay as it is for rows already in the database to keep their meaning.
	 */
	public static enum ExchangeType{
		NORMAL, CERT
	}
	
	/**
	 * Leaves every field at its declared initializer. The fields are public and can be assigned
	 * directly afterwards.
	 */
	public ExchangeAccount(){
		LogUtil.debug(TAG, "ExchangeAccount-Begin");
		LogUtil.debug(TAG, "ExchangeAccount-End");
	}
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row. Each
	 * column is looked up by name, and flag columns become true for any value above zero, so 0 and
	 * negative numbers read as false. Column names must match those written by toContentValues,
	 * including mixed-case ones such as roamingsyncSchedule and EnableTasks.
	 */
	public ExchangeAccount(Cursor cursor){
		LogUtil.debug(TAG, "ExchangeAccount cursor-Begin");
			int columnIndex = DBUtils.getDBColumnIndex(cursor, "userid");
			mUserID = cursor.getString(columnIndex);
		    LogUtil.debug(TAG, "mUserID = " + mUserID);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "email");
			mEmail = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "server");
			mServer = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "domain");
			mDomain = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "passedsync");
			mMailNumberOfPastDaysToSync = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "correlationid");
			mCorrelationID = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "payloaddisplayname");
			mPayloadDisplayName = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "ssl");
			mSSL = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "tls");
			mTLS = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "status");
			mStatus =  cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "active");
			mActive = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "accountid");
			mAccountID = cursor.getLong(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "clientcertpath");
			mClientCertPath = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "clientcertpassword");
			// The column holds the encrypted form produced by toContentValues, so after this step
			// the field holds the plain password while the row keeps the ciphertext.
			mClientCertPassword = CipherController.getInstance().decrypt(cursor.getString(columnIndex));
			columnIndex = DBUtils.getDBColumnIndex(cursor, "exchangetype");
			mExchangeType = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "signature");
			mSignature = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "protocolversion");
			// Replaces the "12.1" initializer with whatever the row holds.
			mProtocolVersion = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "alwaysvibrateonemailnotification");
			mEmailNotificationVibrateAlways = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "silentvibrateonemailnotification");
			mEmailNotificationVibrateWhenSilent = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "acceptallcertificates");
			mAcceptAllCertificates = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "notify");
			mIsNotify = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "peakdays");
			mPeakDays= cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "peakstartminute");
			mPeakStartMinute = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "peakendminute");
			mPeakEndMinute = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "peaksyncschedule");
			mPeakSyncSchedule = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "offpeaksyncschedule");
			mOffPeakSyncSchedule = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "roamingsyncSchedule");
			mRoamingSyncSchedul = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "synccalendar");
			mSyncCalendar = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "synccontacts");
			mSyncContacts = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "synctasks");
			mSyncTasks = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "syncnotes");
			mSyncNotes = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "target");
			mTarget = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "retrievesize");
			mRetrivalSize = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "periodcalendar");
			mPeriodCalendar = cursor.getInt(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "deviceid");
			mEASID = cursor.getString(columnIndex);
			columnIndex = DBUtils.getDBColumnIndex(cursor, "smartcardauthentication");
			mUseSmartCardAuth = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "EnableTasks");
			mEnableTasks = cursor.getInt(columnIndex) > 0 ? true:false;
			columnIndex = DBUtils.getDBColumnIndex(cursor, "EnableNotes");
			mEnableNotes = cursor.getInt(columnIndex) > 0 ? true:false;
            columnIndex = DBUtils.getDBColumnIndex(cursor, "EmailMaxAttachmentSize");
            mEmailMaxAttachmentSize = cursor.getInt(columnIndex);
            columnIndex = DBUtils.getDBColumnIndex(cursor, "SMimeSigningCertificateAlias");
            mSMimeSigningCertificateAlias = cursor.getString(columnIndex);
            columnIndex = DBUtils.getDBColumnIndex(cursor, "SMimeEncryptionCertificateAlias");
            mSMimeEncryptionCertificateAlias = cursor.getString(columnIndex);
            columnIndex = DBUtils.getDBColumnIndex(cursor, "LoginCertificateAlias");
            mLoginCertificateAlias = cursor.getString(columnIndex);
            // The certificate password is written as asterisks, so its plain value is not part of
            // this log line.
            LogUtil.debug(TAG,
	                "mUserID: "+mUserID+" mEmail: "+mEmail+" mServer: "+mServer+" mMailNumberOfPastDaysToSync: "+mMailNumberOfPastDaysToSync +
	                " mCorrelationID: "+mCorrelationID+" mPayloadDisplayName: "+mPayloadDisplayName+" mSSL: "+mSSL +
	                " mStatus: "+mStatus+" mActive: "+mActive+" mDomain: "+mDomain+" mClientCertPath:" + mClientCertPath +
	                " mAccountID: "+mAccountID + " mExchangeType: " + mExchangeType + " mClientCertPath: " + mClientCertPath + 
	                " mClientCertPassword: " + "******" + " mTarget: "+mTarget + " mEASID: " + mEASID+
                    " mUseSmartCardAuth: "+mUseSmartCardAuth+" mEnableTasks: "+mEnableTasks+
                    " mEnableNotes: "+mEnableNotes+" mEmailMaxAttachmentSize: "+mEmailMaxAttachmentSize+
                    " mSMimeSigningCertificateAlias: "+mSMimeSigningCertificateAlias+" mSMimeEncryptionCertificateAlias: "+mSMimeEncryptionCertificateAlias+
                    " mLoginCertificateAlias: "+mLoginCertificateAlias
					);

		LogUtil.debug(TAG, "ExchangeAccount cursor-End");
	}
	
	/**
	 * Expects a "content" NSArray whose entries are NSDictionary payloads, each with an NSString
	 * "type". A missing key or a different plist type throws NullPointerException or
	 * ClassCastException out of the constructor. Payloads are handled in array order, and unknown
	 * types are skipped. handleClientCertificate reads mTarget, which handleBasicSettings sets, so
	 * the Knox absolute certificate path is chosen only when the account payload comes before the
	 * pkcs12 payload.
	 */
	public ExchangeAccount(NSDictionary payloadDict){
		LogUtil.debug(TAG, "ExchangeAccount NSDictionary-Begin");
		
		String[] payloadDictKeys = payloadDict.allKeys();
		LogUtil.debug(TAG, "payloadDict.allKeys() is: " + payloadDictKeys.toString());
		NSObject[] payloadContentArray = ((NSArray)payloadDict.objectForKey("content")).getArray();
		for(NSObject payload: payloadContentArray){
			NSString typeObject = (NSString)((NSDictionary)payload).objectForKey("type");
			String type = typeObject.toString();
			
			// All four account type strings go to the same handler, which then tells them apart to
			// set mTarget.
			if(type.equals("com.telravio.eas.account.knox") ||
					type.equals("com.telravio.eas.account.safe") ||
					
	        		type.equals("com.telravio.eas.account.touchdown") ||
	        		type.equals("com.telravio.eas.account.androidforwork")){
				handleBasicSettings(payload);
			}else if(type.equals("com.telravio.security.pkcs12")){
				handleClientCertificate(payload);
			}else if(type.equals("com.telravio.security.root")){
				handleCACertificate(payload);
			}
		}
	    LogUtil.debug(TAG, toString());
		LogUtil.debug(TAG, "ExchangeAccount NSDictionary-End");
	}
	
	/**
	 * Builds the column map that the cursor constructor reads back, with boolean fields put as
	 * Boolean values. passwordconfigured is always written as 0, and the cursor constructor does
	 * not read it.
	 */
	public ContentValues toContentValues(){
		LogUtil.debug(TAG, "toContentValues-Begin");
		ContentValues values = new ContentValues();
		values.put("correlationid", mCorrelationID);
		values.put("userid", mUserID);
		values.put("email", mEmail);
		values.put("server", mServer);
		values.put("passedsync", mMailNumberOfPastDaysToSync);
		values.put("ssl", mSSL);
		values.put("payloaddisplayname", mPayloadDisplayName);
		values.put("status", mStatus);
		values.put("active", mActive);
		values.put("domain", mDomain);
		values.put("accountid", mAccountID);
		values.put("clientcertpath", mClientCertPath);
		// Mirrors the decrypt in the cursor constructor, so the row receives only the encrypted
		// certificate password.
		values.put("clientcertpassword", CipherController.getInstance().encrypt(mClientCertPassword));
		values.put("exchangetype", mExchangeType);
		values.put("passwordconfigured", 0);
		values.put("signature", mSignature);
		values.put("protocolversion", mProtocolVersion);
		values.put("alwaysvibrateonemailnotification", mEmailNotificationVibrateAlways);
		values.put("silentvibrateonemailnotification", mEmailNotificationVibrateWhenSilent);
		values.put("acceptallcertificates", mAcceptAllCertificates);
		values.put("peakdays", mPeakDays);
		values.put("peakstartminute", mPeakStartMinute);
		values.put("peakendminute", mPeakEndMinute);
		values.put("peaksyncschedule", mPeakSyncSchedule);
		values.put("offpeaksyncschedule", mOffPeakSyncSchedule);
		values.put("roamingsyncSchedule", mRoamingSyncSchedul);
		values.put("synccalendar", mSyncCalendar);
		values.put("synccontacts", mSyncContacts);
		values.put("synctasks", mSyncTasks);
		values.put("syncnotes", mSyncNotes);
		values.put("notify", mIsNotify);
		values.put("target", mTarget);
		values.put("tls", mTLS);
		values.put("retrievesize",mRetrivalSize);
		values.put("periodcalendar",mPeriodCalendar);
		values.put("deviceid", mEASID);
		values.put("smartcardauthentication", mUseSmartCardAuth);
		values.put("EnableTasks", mEnableTasks);
		values.put("EnableNotes", mEnableNotes);
        values.put("EmailMaxAttachmentSize", mEmailMaxAttachmentSize);
        values.put("SMimeSigningCertificateAlias", mSMimeSigningCertificateAlias);
        values.put("SMimeEncryptionCertificateAlias", mSMimeEncryptionCertificateAlias);
        values.put("LoginCertificateAlias", mLoginCertificateAlias);
		LogUtil.debug(TAG, "toContentValues-End");
		return values;
	}
	
	/**
	 * Returns false for null or for an argument that is not an ExchangeAccount. Otherwise it
	 * requires a matching server, user ID and domain, each compared ignoring case and surrounding
	 * whitespace. mServer, mUserID and mDomain must be non-null on both accounts, because trim()
	 * is called on each. Email, certificates and sync settings are not compared.
	 */
	public boolean isSame(Object object){
		LogUtil.debug(TAG, "isSame-Begin");
		if(object == null || !(object instanceof ExchangeAccount)){
			LogUtil.debug(TAG, "not same");
			LogUtil.debug(TAG, "isSame-End");
			return false;
		}
		LogUtil.debug(TAG, "The account in our db is: " + this.toString());
		ExchangeAccount ea = (ExchangeAccount)object;
		LogUtil.debug(TAG, "The account in TD is: " + ea.toString());
		
		// The server is checked first: "Mail.Example.com " and "mail.example.com" match after
		// trimming and case folding. Any other difference returns false before the user IDs are
		// parsed.
		if(!mServer.trim().equalsIgnoreCase(ea.mServer.trim())){
			LogUtil.debug(TAG, "both are NOT the same");
			LogUtil.debug(TAG, "isSame-End");
			return false;
		}
		
		/*
		 * User ID is either "my_id" or "my_id@my_domain"; in the latter form
		 * the domain part is used when no domain is set.
		 */
		String srcUserId = mUserID.trim();
		// Example: user "bob@corp" with domain " " (the blank that handleBasicSettings stores when
		// no domain is given) trims to an empty domain. The domain then becomes "corp" and the
		// user ID "bob". An explicit domain wins over the part after "@", and only the first "@"
		// splits the string.
		String srcDomain = mDomain.trim();
		if (srcUserId.contains("@")) {
			int delim = srcUserId.indexOf("@");
			if (TextUtils.isEmpty(srcDomain)) {
				srcDomain = srcUserId.substring(delim+1);
			}
			srcUserId = srcUserId.substring(0, delim);
		}
		LogUtil.debug(TAG, "srcUserId="+srcUserId+", srcDomain="+srcDomain);
		
		// The other account is normalized the same way, so both sides reach the comparison in the
		// same user-plus-domain shape.
		String destUserId = ea.mUserID.trim();
		String destDomain = ea.mDomain.trim();
		if (destUserId.contains("@")) {
			int delim = destUserId.indexOf("@");
			if (TextUtils.isEmpty(destDomain)) {
				destDomain = destUserId.substring(delim+1);
			}
			destUserId = destUserId.substring(0, delim);
		}
		LogUtil.debug(TAG, "destUserId="+destUserId+", destDomain="+destDomain);

		// Both parts must match. For example, "bob" with domain "corp" equals "BOB@CORP" with an
		// empty domain, but not "bob@other" with an empty domain.
		if (srcUserId.equalsIgnoreCase(destUserId) &&
				srcDomain.equalsIgnoreCase(destDomain)) {
			LogUtil.debug(TAG, "both are the same");
			LogUtil.debug(TAG, "isSame-End");
			return true;
		}
		
		LogUtil.debug(TAG, "both are NOT the same");
		LogUtil.debug(TAG, "isSame-End");
		return false;
	}
	
	/**
	 * Builds a one-line dump of most fields for logging and masks mClientCertPassword with
	 * asterisks. mPayloadDisplayName, mTarget and mEASID do not appear in it.
	 */
	@Override
	public String toString(){
		LogUtil.debug(TAG, "toString-begin");
		String str = 
			"mUserID: "+mUserID+" mEmail: "+mEmail+" mServer: "+mServer+" mMailNumberOfPastDaysToSync: "+mMailNumberOfPastDaysToSync +
            " mCorrelationID: "+mCorrelationID+" mSSL: "+mSSL +  " mTLS: "+mTLS + 
            " mStatus: "+mStatus+" mActive: "+mActive+" mDomain: "+mDomain+" mClientCertPath: "  + mClientCertPath +
            " mAccountID: "+mAccountID + " mExchangeType: " + mExchangeType + " mClientCertPath: " + mClientCertPath + 
            " mClientCertPassword: " + "*****" + " mSignature: " + mSignature + " mProtocolVersion: " + mProtocolVersion +
            " mEmailNotificationVibrateAlways: " + mEmailNotificationVibrateAlways + " mEmailNotificationVibrateWhenSilent: " + mEmailNotificationVibrateWhenSilent +
            " mAcceptAllCertificates: " + mAcceptAllCertificates +  " mPeakDays: " + mPeakDays + " mPeakStartMinute: " + mPeakStartMinute + 
            " mPeakEndMinute: " + mPeakEndMinute + " mPeakSyncSchedule: " + mPeakSyncSchedule + " mOffPeakSyncSchedule: "+ mOffPeakSyncSchedule +
            " mRoamingSyncSchedul: " + mRoamingSyncSchedul + " mSyncCalendar: " + mSyncCalendar + " mSyncContacts: " + mSyncContacts +
            " mSyncTasks: " + mSyncTasks + " mSyncNotes: " + mSyncNotes + " mIsNotify: " + mIsNotify + " mRetrivalSize:" + mRetrivalSize +
            " mPeriodCalendar:" + mPeriodCalendar + " mUseSmartCardAuth:" + mUseSmartCardAuth+" mEnableTasks:"+mEnableTasks + 
            " mEnableNotes:"+mEnableNotes+" mEmailMaxAttachmentSize:"+mEmailMaxAttachmentSize+
            " mSMimeSigningCertificateAlias:"+mSMimeSigningCertificateAlias+" mSMimeEncryptionCertificateAlias:"+mSMimeEncryptionCertificateAlias+
            " mLoginCertificateAlias:"+mLoginCertificateAlias;
		LogUtil.debug(TAG, "toString-end");
		
		return str;
	}
	
	/**
	 * Copies account settings from one payload dictionary into the fields. An absent key leaves
	 * the current value (the initializer or one set earlier), with four exceptions: EmailAddress,
	 * Host and name become empty strings, and Signature becomes null. Numeric and boolean keys are
	 * cast to NSNumber, so a value of another plist type throws ClassCastException. The method
	 * also resets the correlation ID, status, active flag and account ID.
	 */
	private void handleBasicSettings(NSObject payload){
		LogUtil.debug(TAG, "handleBasicSettings-begin");
		
		NSDictionary payloadDict = (NSDictionary)payload;
		NSObject object = payloadDict.objectForKey("type");
		if(object != null){
	        // An unrecognized type only logs an error and leaves mTarget unchanged, which is 0
	        // (TARGET_TOUCHDOWN) on a new object.
	        if(object.toString().equals("com.telravio.eas.account.knox")){
				mTarget = TARGET_KNOX;
			}else if(object.toString().equals("com.telravio.eas.account.safe")){
				mTarget = TARGET_SAFE;
			}else if(object.toString().equals("com.telravio.eas.account.touchdown")){
				mTarget = TARGET_TOUCHDOWN;
			}else if(object.toString().equals("com.telravio.eas.account.androidforwork")){
				mTarget = TARGET_AFW;
			}else{
				LogUtil.error(TAG, "unknown target: " + object.toString());
			}
		}
		
		// mUserID and mDomain change only when UserName is present. Otherwise they keep their
		// earlier values, which are null on a new object.
		object = payloadDict.objectForKey("UserName");
		String[] payloadDictKeys = payloadDict.allKeys();
		LogUtil.debug(TAG, "payloadDict.allKeys():" + payloadDictKeys);
		if(object != null){
			String userNameAndDomain = object.toString();
			mUserID = null;
			mDomain = null;
			int index = userNameAndDomain.indexOf("\\");
			if(-1 != index){
				try{
					mUserID = userNameAndDomain.substring(index+1);
					mDomain = userNameAndDomain.substring(0, index);
				}catch(IndexOutOfBoundsException e){
					LogUtil.debug(TAG, e.getMessage());
				}
			}
			
			if(mUserID == null || mUserID.isEmpty()){
				mUserID = userNameAndDomain;
			}
			
			// When UserName gave no domain, AuthDomain is used if present (it must be an
			// NSString), otherwise a single space. isSame trims that space to empty and then takes
			// the domain from an "@" in the user ID.
			if(mDomain == null || mDomain.isEmpty()){
				mDomain = " ";
				object = payloadDict.objectForKey("AuthDomain");
				if(object != null){
					mDomain = ((NSString)object).toString();
				}
			}
		}
		
		object = payloadDict.objectForKey("EmailAddress");
		if(object != null){
			mEmail = object.toString();
		}else{
			mEmail = "";
		}
		
		// An absent Host becomes an empty string rather than null, so the trim() in isSame still
		// works.
		object = payloadDict.objectForKey("Host");
		if(object != null){
			mServer = object.toString();
		}else{
			mServer = "";
		}
		
		object = payloadDict.objectForKey("name");
		if(object != null){
			mPayloadDisplayName = object.toString();
		}else{
			mPayloadDisplayName = "";
		}
		
		object = payloadDict.objectForKey("MailNumberOfPastDaysToSync");
		if(object != null){
			mMailNumberOfPastDaysToSync = ((NSNumber)object).intValue();
		}
		
		object = payloadDict.objectForKey("SSL");
		if(object != null){
			mSSL = ((NSNumber)object).boolValue();
		}
				
		// The correlation ID is the decimal string of the current time in milliseconds, computed
		// again each time account settings are parsed.
		mCorrelationID = "" + Calendar.getInstance().getTimeInMillis();
		// Marks the account as newly parsed, and mAccountID gets the same -1 as
		// ACCOUNT_NOT_FOUND_ID. mActive is set to false here, before DefaultAccount below can set
		// it to true.
		mStatus = STATUS_UNKNOWN;
		mActive = false;
		mAccountID = -1;
		// The type logged here changes only if a pkcs12 payload was handled earlier in the array.
		LogUtil.debug(TAG, "This exchange account type is: " + mExchangeType);
		
		object = payloadDict.objectForKey("Signature");
		if(object != null){
			mSignature = object.toString();
		}else{
			// Unlike most keys, an absent Signature clears the field to null.
			mSignature = null;
		}
		
		object = payloadDict.objectForKey("ProtocolVersion");
		if(object != null){
			mProtocolVersion = object.toString();
		}
		
		object = payloadDict.objectForKey("AlwaysVibrateOnEmailNotification");
		if(object != null){
			mEmailNotificationVibrateAlways = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("SilentVibrateOnEmailNotification");
		if(object != null){
			mEmailNotificationVibrateWhenSilent = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("AcceptAllCertificates");
		if(object != null){
			mAcceptAllCertificates = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("SyncCalendar");
		if(object != null){
			mSyncCalendar = ((NSNumber)object).intValue();
		}
		
		// The payload key is the singular "SyncContact" even though the field and column use
		// "contacts".
		object = payloadDict.objectForKey("SyncContact");
		if(object != null){
			mSyncContacts = ((NSNumber)object).intValue();
		}
		
		object = payloadDict.objectForKey("SyncTasks");
		if(object != null){
			mSyncTasks = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("SyncNotes");
		if(object != null){
			mSyncNotes = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("EnableNotes");
		if(object != null){
			mEnableNotes = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("Notify");
		if(object != null){
			mIsNotify = ((NSNumber)object).boolValue();
		}
		
		// DefaultAccount drives mActive and overrides the false set above.
		object = payloadDict.objectForKey("DefaultAccount");
		if(object != null){
			mActive = ((NSNumber)object).boolValue();
		}
		
		object = payloadDict.objectForKey("TLS");
		if(object != null){
			mTLS = ((NSNumber)object).boolValue();
		}
		
		// The bits of SyncPeakDays are reversed by convertPeakDay before storing, so a payload
		// value of 3 is stored as 96.
		object = payloadDict.objectForKey("SyncPeakDays");
		if(object != null){
			mPeakDays = convertPeakDay(((NSNumber)object).intValue());
		}
		
		object = payloadDict.objectForKey("SyncPeakStartMinute");
		if(object != null){
			mPeakStartMinute = ((NSNumber)object).intValue();
		}
		
		object = payloadDict.objectForKey("SyncPeakEndMinute");
		if(object != null){
			mPeakEndMinute = ((NSNumber)object).intValue();
		}
		
		object = payloadDict.objectForKey("SyncSchedulePeak");
		if(object != null){
			mPeakSyncSchedule = ((NSNumber)object).intValue();
		}
		
		object = payloadDict.objectForKey("SyncScheduleOff");
		if(object != null){
			mOffPeakSyncSchedule = ((NSNumber)object).intValue();
		}				
		
		object = payloadDict.objectForKey("SyncScheduleRoaming");
		if(object != null){
			mRoamingSyncSchedul = ((NSNumber)object).intValue();
		}
		
		// mTarget was set at the top of this method, so the payload type picks the source.
		// TARGET_AFW reads EmailMaxAttachmentSize into mRetrivalSize and ignores RetrievalSize;
		// every other target reads RetrievalSize.
		if(mTarget==TARGET_AFW){
			object = payloadDict.objectForKey("EmailMaxAttachmentSize");			
		}else{
			object = payloadDict.objectForKey("RetrievalSize");
		}
		
		if(object != null){
			mRetrivalSize = ((NSNumber)object).intValue();
		}		
		
		object = payloadDict.objectForKey("PeriodCalendar");
		if(object != null){
			mPeriodCalendar = ((NSNumber)object).intValue();
		}
		
		object = payloadDict.objectForKey("SmartCardAuth");
		if(object != null){
			mUseSmartCardAuth = ((NSNumber)object).boolValue();
			LogUtil.debug(TAG, "mUseSmartCardAuth "+mUseSmartCardAuth);
		}
		
		object = payloadDict.objectForKey("EnableTasks");
		if(object != null){
			mEnableTasks = ((NSNumber)object).boolValue();
			LogUtil.debug(TAG, "mEnableTasks: "+mEnableTasks);
		}
		
		// The same EmailMaxAttachmentSize key is read again into its own field for every target,
		// so on AFW both fields receive the value.
		object = payloadDict.objectForKey("EmailMaxAttachmentSize");
		if(object != null){
			mEmailMaxAttachmentSize = ((NSNumber)object).intValue();
			LogUtil.debug(TAG, "mEmailMaxAttachmentSize: "+mEmailMaxAttachmentSize);
		}		
		
		object = payloadDict.objectForKey("SMimeSigningCertificateAlias");
		if(object != null){
			mSMimeSigningCertificateAlias = object.toString();
			LogUtil.debug(TAG, "mSMimeSigningCertificateAlias: "+mSMimeSigningCertificateAlias);
		}

		object = payloadDict.objectForKey("SMimeEncryptionCertificateAlias");
		if(object != null){
			mSMimeEncryptionCertificateAlias = object.toString();
			LogUtil.debug(TAG, "mSMimeEncryptionCertificateAlias: "+mSMimeEncryptionCertificateAlias);
		}	
		
		LogUtil.debug(TAG, "handleBasicSettings-end");
	}
	
	/**
	 * Saves a PKCS#12 client certificate from the payload and switches the account to certificate
	 * authentication. The Password entry is assigned before the save, so it is kept even when
	 * saving fails and the method returns early.
	 */
	private void handleClientCertificate(NSObject payload){
		LogUtil.debug(TAG, "handleClientCertificate-begin");
		NSDictionary payloadDict = (NSDictionary)payload;
		NSObject object = payloadDict.objectForKey("Password");
		if(object != null){
			mClientCertPassword = ((NSString)object).toString();
		}
		
		object = payloadDict.objectForKey("content");//client cert content
		// The "content" entry must be present. Without it, toString() is called on null and
		// throws. The account switches to certificate authentication only if saving the file
		// succeeds.
		boolean ret = FileUltility.saveFile(((NSString)object).toString(), CERTIFICATE_CLIENT_EXCHANGE_FILE_NAME);
		LogUtil.debug(TAG, "FileUltility.saveFile: " + ret);
		if(!ret){
			LogUtil.error(TAG, "client certificate file not saved");
			return;
		}
		// The stored path is the bare file name, except for TARGET_KNOX. That target gets the
		// absolute path under the application's files directory, ending in
		// "/telravio_cert_exchange_client.pfx".
		mClientCertPath = CERTIFICATE_CLIENT_EXCHANGE_FILE_NAME;
		if (mTarget == TARGET_KNOX) {
			String filesDir = TelravioApplication.getAppInstance().getFilesDir().getAbsolutePath();
			mClientCertPath = filesDir + "/"
					+ CERTIFICATE_CLIENT_EXCHANGE_FILE_NAME;
		}		
		// Stores CERT's ordinal, 1, which the cursor constructor later reads back as
		// mExchangeType.
		mExchangeType = ExchangeType.CERT.ordinal();
		LogUtil.debug(TAG, "handleClientCertificate-end");
	}
	
	/**
	 * Writes the root certificate content under a fixed file name. The save result is only logged
	 * and no field changes, so the constructor carries on whether or not the file was written. The
	 * "content" entry must be a present NSString; otherwise the cast or toString() throws.
	 */
	private void handleCACertificate(NSObject payload){
		LogUtil.debug(TAG, "handleCACertificate-begin");
		NSDictionary payloadDict = (NSDictionary)payload;
		NSObject object = payloadDict.objectForKey("content");//CA cert content
		
		boolean ret = FileUltility.saveFile(((NSString)object).toString(), "telravio_cert_root.cer");
		LogUtil.debug(TAG, "FileUltility.saveFile: " + ret);
		LogUtil.debug(TAG, "handleCACertificate-end");
	}
	
	/**
	 * Reverses the lowest 7 bits: ref walks from bit 6 down to bit 0 while i walks from 0 up to 6,
	 * so bit 6-i of the input becomes bit i of the result. For example, 3 (0000011) becomes 96
	 * (1100000), 62 (0111110) maps to itself, and bits above bit 6 are dropped, so 128 gives 0.
	 */
	private int convertPeakDay(int number){
		int retValue = 0;
		int ref = 64;
		LogUtil.debug(TAG, "PeakDay before convertion: " + number);
		// reverse the order of the lowest 7 bits
		for(int i=0; i<7; i++){
			if((number & ref) != 0){
				retValue |= 1<<i;
			}
			ref>>=1;
		}
		LogUtil.debug(TAG, "PeakDay after convertion: " + retValue);
		return retValue;
	}
}
