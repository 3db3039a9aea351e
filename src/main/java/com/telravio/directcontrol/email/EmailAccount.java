/*
 * Holds one email account's settings and converts them between three forms: a database row read
 * through a Cursor, a property-list NSDictionary, and ContentValues for writing back to the
 * database. Both reading constructors copy only the fields whose column or key is present, so
 * absent ones keep Java defaults. Each reader then applies fixed values of its own: the Cursor
 * path sets both passwords, and the dictionary path sets id and accountId to -1, status to
 * STATUS_UNKNOWN and the outgoing protocol to smtp. isCoreFieldChanged compares the login and TLS
 * settings with an ExchangeAccountSAFE, and toString masks both passwords.
 */
package com.telravio.directcontrol.email;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.ExchangeAccountSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.SqliteUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

public class EmailAccount {
    private static final String TAG = "EmailAccount";

    /**
     * Values for the status field and "status" column; the dictionary constructor always starts an
     * account at STATUS_UNKNOWN.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_UPDATE = 3;
    public static final int STATUS_UNKNOWN = 4;
    public static final int STATUS_PENDING = 5;
    public static final int STATUE_DUPLICATE = 6;

    public static final int EMAIL_ACCOUNT_NOT_FOUND = -1;
	/**
	 * Default outgoing protocol, used when a stored row holds an empty value and always by the
	 * dictionary constructor.
	 */
	public static final String OUTGOING_PROTOCOL = "smtp";

    /**
     * Values for target, read from the "target" column or key; if that is absent, target stays 0,
     * which matches neither constant.
     */
    public static final int TARGET_SAFE = 1;
    public static final int TARGET_KNOX = 2;

    public static final String TARGET = "target";
	
    public String name;
    public int id;
    public String emailAddress;
    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public String outgoingServerPassword;

    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public boolean outgoingServerAcceptAllCertificates;

    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean incomingServerAcceptAllCertificates;

    public String signature;
    public boolean isNotify;
    public String sender;
    public boolean alwaysVibrate;
    public boolean silentVibrate;
    public boolean isDefault;
    /**
     * Set to -1 by the dictionary constructor; the Cursor constructor reads the "account_id"
     * column with getInt.
     */
    public long accountId;
    public int status;
    public int target;

    /**
     * Every field stays at its Java default (null, 0 or false) until a caller assigns it.
     */
    public EmailAccount() {
    }
    /**
     * The cursor must already be positioned on a row. getColumnIndex returns -1 for a column that
     * is not in the projection, so each field is read only when its column exists; a query that
     * selects fewer columns still works, and the missing fields keep their defaults.
     */
    public EmailAccount(Cursor emailAccountCursor) {
        int index = emailAccountCursor.getColumnIndex("name");
        if (index > -1) {
            name = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("email_address");
        if (index > -1) {
            emailAddress = emailAccountCursor.getString(index);
        }

        // The null check comes first because toLowerCase on a null string would throw; the
        // lower-casing makes the stored case not matter, so "IMAP" and "imap" read the same.
        index = emailAccountCursor.getColumnIndex("incoming_protocol");
        if (index > -1) {
            incomingProtocol = emailAccountCursor.isNull(index) ? null
                    : emailAccountCursor.getString(index).toLowerCase();
        }

        index = emailAccountCursor.getColumnIndex("incoming_server_address");
        if (index > -1) {
            incomingServerAddress = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("incoming_server_port");
        if (index > -1) {
            incomingServerPort = emailAccountCursor.getInt(index);
        }

        index = emailAccountCursor.getColumnIndex("incoming_server_login");
        if (index > -1) {
            incomingServerLogin = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("incoming_server_use_ssl");
        if (index > -1) {
            // Boolean settings are stored as integers and converted through SqliteUtils.intToBool;
            // toContentValues writes them back as Boolean values.
            incomingServerUseSSL = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("incoming_server_use_tls");
        if (index > -1) {
            incomingServerUseTLS = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("incoming_server_accept_all_certificate");
        if (index > -1) {
            incomingServerAcceptAllCertificates = SqliteUtils.intToBool(emailAccountCursor
                    .getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("outgoing_protocol");
        if (index > -1) {
        	outgoingProtocol = emailAccountCursor.getString(index);
        	// TextUtils.isEmpty is true for both null and "", so either one becomes "smtp".
        	if(TextUtils.isEmpty(outgoingProtocol)) {
        		// The stored outgoing protocol may be empty, so fall back to the default.
        		outgoingProtocol = OUTGOING_PROTOCOL;
        	}
        }

        index = emailAccountCursor.getColumnIndex("outgoing_server_address");
        if (index > -1) {
            outgoingServerAddress = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("outgoing_server_port");
        if (index > -1) {
            outgoingServerPort = emailAccountCursor.getInt(index);
        }

        index = emailAccountCursor.getColumnIndex("outgoing_server_login");
        if (index > -1) {
            outgoingServerLogin = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("outgoing_server_use_ssl");
        if (index > -1) {
            outgoingServerUseSSL = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("outgoing_server_use_tls");
        if (index > -1) {
            outgoingServerUseTLS = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor
                .getColumnIndex("outgoing_server_accept_all_certificate");
        if (index > -1) {
            outgoingServerAcceptAllCertificates = SqliteUtils.intToBool(emailAccountCursor
                    .getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("signature");
        if (index > -1) {
            signature = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("sender");
        if (index > -1) {
            sender = emailAccountCursor.getString(index);
        }

        index = emailAccountCursor.getColumnIndex("is_notify");
        if (index > -1) {
            isNotify = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("is_default");
        if (index > -1) {
            isDefault = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("always_vibrate");
        if (index > -1) {
            alwaysVibrate = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("silent_vibrate");
        if (index > -1) {
            silentVibrate = SqliteUtils.intToBool(emailAccountCursor.getInt(index));
        }

        index = emailAccountCursor.getColumnIndex("status");
        if (index > -1) {
            status = emailAccountCursor.getInt(index);
        }

        index = emailAccountCursor.getColumnIndex("target");
        if (index > -1) {
        	target = emailAccountCursor.getInt(index);
        }

        index = emailAccountCursor.getColumnIndex("account_id");
        if (index > -1) {
            accountId = emailAccountCursor.getInt(index);
        }

        // "_id" is the row key; toContentValues does not write it back, so it can't be changed
        // through those values.
        index = emailAccountCursor.getColumnIndex("_id");
        if (index > -1) {
            id = emailAccountCursor.getInt(index);
        }

        // No password column is read above, so incomingServerPassword is still null here and
        // always becomes "". The outgoing password then copies it, so a Cursor-built account has
        // "" for both.
        if (TextUtils.isEmpty(incomingServerPassword)) {
            incomingServerPassword = "";
        }
        outgoingServerPassword = incomingServerPassword;
    }

    /**
     * The keys use their own names (for example "EmailAddress" or "IncomingPort"); only "name" and
     * "target" match the database column names. Each field is set only when its key is present.
     * Numeric and boolean entries are cast to NSNumber, so an entry of another plist type throws
     * ClassCastException. Passwords and the outgoing protocol are never read from the dictionary.
     */
    public EmailAccount(NSDictionary emailDict) {
        NSObject obj = emailDict.objectForKey("name");
        if (obj != null) {
            name = obj.toString();
        }

        obj = emailDict.objectForKey("EmailAddress");
        if (obj != null) {
        	emailAddress = obj.toString();
        }

        obj = emailDict.objectForKey("IncomingProtocol");
        if (obj != null) {
            // Lower-cased as in the Cursor constructor, so both sources store the protocol in the
            // same case.
            incomingProtocol = obj.toString().toLowerCase();
        }

        obj = emailDict.objectForKey("IncomingAddress");
        if (obj != null) {
            incomingServerAddress = obj.toString();
        }

        obj = emailDict.objectForKey("IncomingPort");
        if (obj != null) {
            incomingServerPort = ((NSNumber) obj).intValue();
        }

        obj = emailDict.objectForKey("IncomingLogin");
        if (obj != null) {
            incomingServerLogin = obj.toString();
        }

        obj = emailDict.objectForKey("OutgoingAddress");
        if (obj != null) {
            outgoingServerAddress = obj.toString();
        }

        obj = emailDict.objectForKey("OutgoingPort");
        if (obj != null) {
            outgoingServerPort = ((NSNumber) obj).intValue();
        }

        obj = emailDict.objectForKey("OutgoingLogin");
        if (obj != null) {
            outgoingServerLogin = obj.toString();
        }

        obj = emailDict.objectForKey("IncomingUseSSL");
        if (obj != null) {
        	incomingServerUseSSL = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("IncomingUseTLS");
        if (obj != null) {
        	incomingServerUseTLS = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("IncomingAcceptAllCerts");
        if (obj != null) {
        	incomingServerAcceptAllCertificates = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("OutgoingUseSSL");
        if (obj != null) {
        	outgoingServerUseSSL = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("OutgoingUseTLS");
        if (obj != null) {
        	outgoingServerUseTLS = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("OutgoingAcceptAllCerts");
        if (obj != null) {
        	outgoingServerAcceptAllCertificates = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("Sender");
        if (obj != null) {
        	sender = obj.toString();
        }

        obj = emailDict.objectForKey("Signature");
        if (obj != null) {
        	signature = obj.toString();
        }

        obj = emailDict.objectForKey("Notify");
        if (obj != null) {
        	isNotify = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("DefaultAccount");
        if (obj != null) {
        	isDefault = ((NSNumber) obj).boolValue();
        }
        
        obj = emailDict.objectForKey("AlwaysVibrateOnEmailNotification");
        if (obj != null) {
        	alwaysVibrate = ((NSNumber) obj).boolValue();
        }
        
        obj = emailDict.objectForKey("SilentVibrateOnEmailNotification");
        if (obj != null) {
        	silentVibrate = ((NSNumber) obj).boolValue();
        }

        obj = emailDict.objectForKey("target");
        if (obj != null) {
        	target = ((NSNumber) obj).intValue();
        }
        // These are set after reading and override nothing in the dictionary. The account gets id
        // and accountId -1, status STATUS_UNKNOWN and protocol "smtp" no matter what the
        // dictionary holds.
        id = -1;
        status = STATUS_UNKNOWN;
        outgoingProtocol = OUTGOING_PROTOCOL;
        accountId = -1;
    }
    
    /**
     * Uses the same column names the Cursor constructor reads, so a row written from these values
     * reads back into the same fields. The exceptions are _id and both passwords, which are never
     * written. For example, a dictionary-built account is written with account_id -1 and status 4.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email_address", emailAddress);
        values.put("incoming_protocol", incomingProtocol);
        values.put("incoming_server_address", incomingServerAddress);
        values.put("incoming_server_port", incomingServerPort);
        values.put("incoming_server_login", incomingServerLogin);
        values.put("outgoing_server_address", outgoingServerAddress);
        values.put("outgoing_server_port", outgoingServerPort);
        values.put("outgoing_server_login", outgoingServerLogin);
        values.put("incoming_server_use_ssl", incomingServerUseSSL);
        values.put("incoming_server_use_tls", incomingServerUseTLS);
        values.put("incoming_server_accept_all_certificate", incomingServerAcceptAllCertificates);
        values.put("outgoing_server_use_ssl", outgoingServerUseSSL);
        values.put("outgoing_server_use_tls", outgoingServerUseTLS);
        values.put("outgoing_server_accept_all_certificate", outgoingServerAcceptAllCertificates);
        values.put("sender", sender);
        values.put("signature", signature);
        values.put("is_notify", isNotify);
        values.put("is_default", isDefault);
        values.put("always_vibrate", alwaysVibrate);
        values.put("silent_vibrate", silentVibrate);
        values.put("outgoing_protocol", outgoingProtocol);
        values.put("account_id", accountId);
        values.put("status", status);
        values.put("target", target);

        return values;
    }
    
    /**
     * Both passwords are replaced by a fixed run of asterisks, so their length is not shown.
     * Logins and the other fields appear as they are, and id is left out.
     */
    public String toString() {
        String accString = "name=" + name + ", emailAddress=" + emailAddress
                + ", incomingProtocol=" + incomingProtocol + ", incomingServerAddress="
                + incomingServerAddress + ", incomingServerPort=" + incomingServerPort
                + ", incomingServerLogin=" + incomingServerLogin + ", incomingServerPassword=********"
                + ", outgoingProtocol=" + outgoingProtocol + ", outgoingServerAddress="
                + outgoingServerAddress + ", outgoingServerPort=" + outgoingServerPort
                + ", outgoingServerLogin=" + outgoingServerLogin + ", outgoingServerPassword=********"
                + ", outgoingServerUseSSL=" + outgoingServerUseSSL
                + ", outgoingServerUseTLS=" + outgoingServerUseTLS
                + ", outgoingServerAcceptAllCertificates=" + outgoingServerAcceptAllCertificates
                + ", incomingServerUseSSL=" + incomingServerUseSSL
                + ", incomingServerUseTLS=" + incomingServerUseTLS
                + ", incomingServerAcceptAllCertificates=" + incomingServerAcceptAllCertificates
                + ", signature=" + signature + ", isNotify=" + isNotify + ", sender=" + sender
                + ", alwaysVibrate=" + alwaysVibrate + ", silentVibrate=" + silentVibrate
                + ", isDefault=" + isDefault + ", status=" + status + ", target=" + target
                + ", accountId=" + accountId;

        return accString;
    }
    
    /**
     * TextUtils.equals treats two nulls as equal, so null against null counts as unchanged, while
     * null against "" counts as changed.
     */
    private boolean checkInComingLoginChanged(ExchangeAccountSAFE exchangeAccount) {
        return !TextUtils.equals(incomingServerLogin, exchangeAccount.mLogin);
    }
    
    /**
     * Compared with the same single mLogin field as the incoming check, since the exchange account
     * has only one login.
     */
    private boolean checkOutGoingLoginChanged(ExchangeAccountSAFE exchangeAccount) {
        return !TextUtils.equals(outgoingServerLogin, exchangeAccount.mLogin);
    }

    /**
     * Incoming TLS is compared with the receive-side host auth (mHostAuthRecv); the outgoing check
     * below uses mHostAuthSend.
     */
    private boolean checkInComingTLSChanged(ExchangeAccountSAFE exchangeAccount) {
        return incomingServerUseTLS != exchangeAccount.mHostAuthRecv.mUseTLS;
    }
    
    private boolean checkOutGoingTLSChanged(ExchangeAccountSAFE exchangeAccount) {
        return outgoingServerUseTLS != exchangeAccount.mHostAuthSend.mUseTLS;
    }

    /** Check whether some key field has changed
     *
     * @param exchangeAccount
     * @return true if a login or TLS setting differs, false otherwise
     */
    public boolean isCoreFieldChanged(ExchangeAccountSAFE exchangeAccount) {
        // The checks run in a fixed order and stop at the first difference, so only that one is
        // logged. For example, when both logins differ, only the incoming one is reported. The
        // method returns false only when all four checks match.
        if (checkInComingLoginChanged(exchangeAccount)) {
            LogUtil.debug(TAG, "checkInComingLoginChanged");
        } else if (checkOutGoingLoginChanged(exchangeAccount)) {
            LogUtil.debug(TAG, "checkOutGoingLoginChanged");
        } else if (checkInComingTLSChanged(exchangeAccount)) {
            LogUtil.debug(TAG, "checkInComingTLSChanged");
        } else if (checkOutGoingTLSChanged(exchangeAccount)) {
            LogUtil.debug(TAG, "checkOutGoingTLSChanged");
        } else {
            return false;
        }
        return true;
    }

}
