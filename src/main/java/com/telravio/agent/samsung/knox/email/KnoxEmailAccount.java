/*
 * Holds one email account's settings in public fields and converts between three shapes: Cursor
 * rows, the Knox Account/EmailAccount types and the older android.app.enterprise
 * Account/EmailAccount types. The Cursor constructor fills fields by column name and skips absent
 * columns. It takes both server passwords from KnoxProviderUtils.getUserPassword, not from the
 * row. The convertTo methods build account objects from the server, signature and notify fields.
 * The static convertFrom methods build an instance from an existing account, and any setting the
 * source does not supply stays at its Java default.
 */
package com.telravio.agent.samsung.knox.email;

import android.database.Cursor;
import android.text.TextUtils;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.utils.SqliteUtils;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;

public class KnoxEmailAccount {
    /**
     * Values for the status field; the Cursor constructor copies the status column as a raw int
     * without checking it against these values.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_UPDATE = 3;
    public static final int STATUS_UNKNOWN = 4;
    public static final int STATUS_PENDING = 5;
    public static final int STATUS_DUPLICATE = 6;

    public static final int TARGET_SAFE = 1;
    public static final int TARGET_KNOX = 2;
    public static final int EMAIL_ACCOUNT_NOT_FOUND = -1;

    /**
     * Fallback the Cursor constructor uses when the outgoing_protocol column exists but holds NULL
     * or an empty string.
     */
    public static final String OUTGOING_PROTOCOL = "smtp";

    /**
     * Row key read from the _id column; accountId is a separate value that comes from account_id
     * or from the source account's id.
     */
    public int id;
    public long accountId;

    public String name;
    public String emailAddress;
    public boolean isDefault;
    public String sender;
    public String signature;
    public int status;

    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean incomingServerAcceptAllCertificates;

    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public String outgoingServerPassword;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public boolean outgoingServerAcceptAllCertificates;

    public boolean isNotify;
    public boolean alwaysVibrate;
    public boolean silentVibrate;

    public KnoxEmailAccount() {
    }

    /**
     * Cursor.getColumnIndex returns -1 for a column the projection lacks, so that field keeps its
     * default (null, 0 or false). The cursor must already be positioned on a row.
     */
    public KnoxEmailAccount(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("name");
        if (index > -1) {
            name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("email_address");
        if (index > -1) {
            emailAddress = cursor.getString(index);
        }

        index = cursor.getColumnIndex("incoming_protocol");
        if (index > -1) {
            // The isNull check guards toLowerCase, so a NULL protocol stays null instead of
            // throwing; for example "IMAP" is stored as "imap".
            incomingProtocol = cursor.isNull(index) ? null
                    : cursor.getString(index).toLowerCase();
        }

        index = cursor.getColumnIndex("incoming_server_address");
        if (index > -1) {
            incomingServerAddress = cursor.getString(index);
        }

        index = cursor.getColumnIndex("incoming_server_port");
        if (index > -1) {
            incomingServerPort = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("incoming_server_login");
        if (index > -1) {
            incomingServerLogin = cursor.getString(index);
        }

        index = cursor.getColumnIndex("incoming_server_use_ssl");
        if (index > -1) {
            // Boolean settings are stored as integers in the row and converted through
            // SqliteUtils.intToBool.
            incomingServerUseSSL = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("incoming_server_use_tls");
        if (index > -1) {
            incomingServerUseTLS = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("incoming_server_accept_all_certificate");
        if (index > -1) {
            incomingServerAcceptAllCertificates = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("outgoing_protocol");
        if (index > -1) {
            // The default applies only when the column is present: an empty or NULL value becomes
            // "smtp", but a missing column leaves outgoingProtocol null.
            outgoingProtocol = cursor.getString(index);

            if (TextUtils.isEmpty(outgoingProtocol)) {
                outgoingProtocol = OUTGOING_PROTOCOL;
            }
        }

        index = cursor.getColumnIndex("outgoing_server_address");
        if (index > -1) {
            outgoingServerAddress = cursor.getString(index);
        }

        index = cursor.getColumnIndex("outgoing_server_port");
        if (index > -1) {
            outgoingServerPort = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("outgoing_server_login");
        if (index > -1) {
            outgoingServerLogin = cursor.getString(index);
        }

        index = cursor.getColumnIndex("outgoing_server_use_ssl");
        if (index > -1) {
            outgoingServerUseSSL = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("outgoing_server_use_tls");
        if (index > -1) {
            outgoingServerUseTLS = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("outgoing_server_accept_all_certificate");
        if (index > -1) {
            outgoingServerAcceptAllCertificates = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("signature");
        if (index > -1) {
            signature = cursor.getString(index);
        }

        index = cursor.getColumnIndex("sender");
        if (index > -1) {
            sender = cursor.getString(index);
        }

        index = cursor.getColumnIndex("is_notify");
        if (index > -1) {
            isNotify = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("is_default");
        if (index > -1) {
            isDefault = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("always_vibrate");
        if (index > -1) {
            alwaysVibrate = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("silent_vibrate");
        if (index > -1) {
            silentVibrate = SqliteUtils.intToBool(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("status");
        if (index > -1) {
            status = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("_id");
        if (index > -1) {
            id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("account_id");
        if (index > -1) {
            // account_id is read with getInt and widened into the long field.
            accountId = cursor.getInt(index);
        }

        // Passwords never come from the row. Both servers get this value, and TextUtils.isEmpty
        // turns a null result into "".
        incomingServerPassword = KnoxProviderUtils.getUserPassword();
        if (TextUtils.isEmpty(incomingServerPassword)) {
            incomingServerPassword = "";
        }

        // The outgoing server reuses the incoming password, so after this constructor the two are
        // always equal.
        outgoingServerPassword = incomingServerPassword;
    }

    /**
     * Copies the address, each server's protocol, address, port, login, password and
     * SSL/TLS/certificate flags, the signature and isNotify. Name, sender, isDefault, status, both
     * ids and the vibrate flags are not carried over.
     */
    public EmailAccount convertToEmailAccount() {
        EmailAccount emailAccount = new EmailAccount();

        emailAccount.emailAddress = emailAddress;

        emailAccount.incomingProtocol = incomingProtocol;
        emailAccount.incomingServerAddress = incomingServerAddress;
        emailAccount.incomingServerPort = incomingServerPort;
        emailAccount.incomingServerLogin = incomingServerLogin;
        emailAccount.incomingServerPassword = incomingServerPassword;

        emailAccount.outgoingProtocol = outgoingProtocol;
        emailAccount.outgoingServerAddress = outgoingServerAddress;
        emailAccount.outgoingServerPort = outgoingServerPort;
        emailAccount.outgoingServerLogin = outgoingServerLogin;
        emailAccount.outgoingServerPassword = outgoingServerPassword;

        emailAccount.signature = signature;

        emailAccount.outgoingServerUseSSL = outgoingServerUseSSL;
        emailAccount.outgoingServerUseTLS = outgoingServerUseTLS;
        emailAccount.outgoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;

        emailAccount.incomingServerUseSSL = incomingServerUseSSL;
        emailAccount.incomingServerUseTLS = incomingServerUseTLS;
        emailAccount.incomingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;

        emailAccount.isNotify = isNotify;

        return emailAccount;
    }

    /**
     * Same field mapping as convertToEmailAccount, written into the m-prefixed fields of the older
     * android.app.enterprise EmailAccount.
     */
    public android.app.enterprise.EmailAccount convertToOldEmailAccount() {
        android.app.enterprise.EmailAccount emailAccount = new android.app.enterprise.EmailAccount();

        emailAccount.mEmailAddress = emailAddress;

        emailAccount.mInComingProtocol = incomingProtocol;
        emailAccount.mInComingServerAddress = incomingServerAddress;
        emailAccount.mInComingServerPort = incomingServerPort;
        emailAccount.mInComingServerLogin = incomingServerLogin;
        emailAccount.mInComingServerPassword = incomingServerPassword;

        emailAccount.mOutGoingProtocol = outgoingProtocol;
        emailAccount.mOutGoingServerAddress = outgoingServerAddress;
        emailAccount.mOutGoingServerPort = outgoingServerPort;
        emailAccount.mOutGoingServerLogin = outgoingServerLogin;
        emailAccount.mOutGoingServerPassword = outgoingServerPassword;

        emailAccount.mSignature = signature;

        emailAccount.mOutGoingServerUseSSL = outgoingServerUseSSL;
        emailAccount.mOutGoingServerUseTLS = outgoingServerUseTLS;
        emailAccount.mOutGoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;

        emailAccount.mInComingServerUseSSL = incomingServerUseSSL;
        emailAccount.mInComingServerUseTLS = incomingServerUseTLS;
        emailAccount.mInComingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;

        emailAccount.mIsNotify = isNotify;

        return emailAccount;
    }

    /**
     * The source id becomes accountId. Each server block is read only when its host-auth object is
     * non-null; otherwise those fields stay at their defaults. TLS flags, passwords, status,
     * isNotify and silentVibrate are not set here.
     */
    public static KnoxEmailAccount convertFromAccount(Account account) {
        KnoxEmailAccount knoxEmailAccount = new KnoxEmailAccount();

        knoxEmailAccount.accountId = account.id;
        knoxEmailAccount.name = account.displayName;
        knoxEmailAccount.emailAddress = account.emailAddress;
        knoxEmailAccount.isDefault = account.isDefault;
        knoxEmailAccount.sender = account.senderName;
        knoxEmailAccount.signature = account.signature;

        if (account.hostAuthRecv != null) {
            knoxEmailAccount.incomingServerLogin = account.hostAuthRecv.login;
            knoxEmailAccount.incomingServerAcceptAllCertificates = account.hostAuthRecv.acceptAllCertificates;
            knoxEmailAccount.incomingServerPort = account.hostAuthRecv.port;
            knoxEmailAccount.incomingServerUseSSL = account.hostAuthRecv.useSSL;
            knoxEmailAccount.incomingServerAddress = account.hostAuthRecv.address;
            knoxEmailAccount.incomingProtocol = account.hostAuthRecv.protocol;
        }

        if (account.hostAuthSend != null) {
            knoxEmailAccount.outgoingServerLogin = account.hostAuthSend.login;
            knoxEmailAccount.outgoingServerAcceptAllCertificates = account.hostAuthSend.acceptAllCertificates;
            knoxEmailAccount.outgoingServerPort = account.hostAuthSend.port;
            knoxEmailAccount.outgoingServerUseSSL = account.hostAuthSend.useSSL;
            knoxEmailAccount.outgoingServerAddress = account.hostAuthSend.address;
            knoxEmailAccount.outgoingProtocol = account.hostAuthSend.protocol;
        }

        knoxEmailAccount.alwaysVibrate = account.emailNotificationVibrateAlways;

        return knoxEmailAccount;
    }

    /**
     * Same mapping from the older android.app.enterprise Account, with the same unset fields,
     * except that silentVibrate is also filled from mEmailNotificationVibrateWhenSilent.
     */
    public static KnoxEmailAccount convertFromOldAccount(android.app.enterprise.Account oldEmailAccount) {
        KnoxEmailAccount knoxEmailAccount = new KnoxEmailAccount();

        knoxEmailAccount.accountId = oldEmailAccount.mId;
        knoxEmailAccount.name = oldEmailAccount.mDisplayName;
        knoxEmailAccount.emailAddress = oldEmailAccount.mEmailAddress;
        knoxEmailAccount.isDefault = oldEmailAccount.mIsDefault;
        knoxEmailAccount.sender = oldEmailAccount.mSenderName;
        knoxEmailAccount.signature = oldEmailAccount.mSignature;

        if (oldEmailAccount.mHostAuthRecv != null) {
            knoxEmailAccount.incomingServerLogin = oldEmailAccount.mHostAuthRecv.mLogin;
            knoxEmailAccount.incomingServerAcceptAllCertificates = oldEmailAccount.mHostAuthRecv.mAcceptAllCertificates;
            knoxEmailAccount.incomingServerPort = oldEmailAccount.mHostAuthRecv.mPort;
            knoxEmailAccount.incomingServerUseSSL = oldEmailAccount.mHostAuthRecv.mUseSSL;
            knoxEmailAccount.incomingServerAddress = oldEmailAccount.mHostAuthRecv.mAddress;
            knoxEmailAccount.incomingProtocol = oldEmailAccount.mHostAuthRecv.mProtocol;
        }

        if (oldEmailAccount.mHostAuthSend != null) {
            knoxEmailAccount.outgoingServerLogin = oldEmailAccount.mHostAuthSend.mLogin;
            knoxEmailAccount.outgoingServerAcceptAllCertificates = oldEmailAccount.mHostAuthSend.mAcceptAllCertificates;
            knoxEmailAccount.outgoingServerPort = oldEmailAccount.mHostAuthSend.mPort;
            knoxEmailAccount.outgoingServerUseSSL = oldEmailAccount.mHostAuthSend.mUseSSL;
            knoxEmailAccount.outgoingServerAddress = oldEmailAccount.mHostAuthSend.mAddress;
            knoxEmailAccount.outgoingProtocol = oldEmailAccount.mHostAuthSend.mProtocol;
        }

        knoxEmailAccount.alwaysVibrate = oldEmailAccount.mEmailNotificationVibrateAlways;
        knoxEmailAccount.silentVibrate = oldEmailAccount.mEmailNotificationVibrateWhenSilent;

        return knoxEmailAccount;
    }
}
