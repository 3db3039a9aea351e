/*
 * Holds one certificate row from the agent's provider: its Base64 content, type, alias, password,
 * keystore code, install target and status. A row is read from a Cursor and written back by
 * toContentValues using the same column names both ways. toCert parses the content into a
 * java.security Certificate, either one X.509 certificate or the first entry of a PKCS12 store.
 * ToCertInfo and ToOldCertInfo wrap that certificate in the Knox 3 or Knox 2 CertificateInfo type
 * for deletion. The policy managers act on the status: PENDING_DELETE rows are removed, and
 * NOT_APPLIED rows are installed and become APPLIED on success.
 */
package com.telravio.agent.samsung.knox.certificate;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.KeyStoreUtils;
import com.samsung.android.knox.keystore.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

public class KnoxCert {
    private static final String TAG = "KnoxCert";
    public static final String TYPE_CERT = "CERT";
    /**
     * toCert parses any type other than CERT, including null, as PKCS12.
     */
    public static final String TYPE_PKCS12 = "PKCS12";

    /**
     * Keystore codes stored in the keystore column and passed unchanged to the SDK install and
     * delete calls.
     */
    public static final int KEYSTORE_DEFAULT = 1;
    public static final int KEYSTORE_VPN_APP = 4;
    /**
     * Target value the managers pass when loading container rows.
     */
    public static final int TARGET_KNOX_CONTAINER = 1;
    /**
     * Status values stored in the status column. The managers remove PENDING_DELETE rows and
     * install NOT_APPLIED rows.
     */
    public static final int PENDING_DELETE = 1;
    public static final int APPLIED = 2;
    public static final int NOT_APPLIED = 3;

    /**Database column ID**/
    long mId;

    /**Certificate self-defined name**/
    private String mName;

    /**one of TYPE_CERT or TYPE_PKCS12**/
    private String mType;

    /**Secondary certificate identifier to distinguish from others**/
    private String mAlias;

    /**Password used while processing related certificate**/
    private String mPassword;

    /**Certificate and Key info Base64 encoded**/
    private String mValue;

    /**Where the certificate will be used**/
    private int mKeystore;

    /**Certificate installation target**/
    private int mTarget;

    /**Certificate status**/
    private int mStatus;

    /**
     * The cursor must be positioned on a row that has every column read here. The content column
     * is kept as Base64 text in mValue.
     */
    public KnoxCert(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mType = cursor.getString(cursor.getColumnIndex("type"));
        mAlias = cursor.getString(cursor.getColumnIndex("alias"));
        mPassword = cursor.getString(cursor.getColumnIndex("password"));
        mValue = cursor.getString(cursor.getColumnIndex("content"));
        mKeystore = cursor.getInt(cursor.getColumnIndex("keystore"));
        mTarget = cursor.getInt(cursor.getColumnIndex("target"));
        mStatus = cursor.getInt(cursor.getColumnIndex("status"));
    }

    /**
     * Writes the same nine columns the constructor reads, including _id, with the password as
     * stored.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", mId);
        values.put("name", mName);
        values.put("type", mType);
        values.put("alias", mAlias);
        values.put("password", mPassword);
        values.put("content", mValue);
        values.put("keystore", mKeystore);
        values.put("target", mTarget);
        values.put("status", mStatus);
        return values;
    }

    /**
     * Returns null instead of throwing. Every exception, including a null password or an empty
     * PKCS12 store, is logged and leaves cert null.
     */
    private Certificate toCert() {
        Certificate cert = null;
        try {
            // The comparison ignores case, so a type of cert is also parsed as X.509.
            if (TYPE_CERT.equalsIgnoreCase(mType)) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // The Base64 content is decoded and parsed as a single X.509 certificate.
                cert = certificateFactory.generateCertificate(new ByteArrayInputStream(
                        android.util.Base64.decode(mValue, android.util.Base64.DEFAULT)));
            } else {
                //TYPE_PKCS12
                KeyStore keyStore;
                // A null mPassword throws here inside the try, so the result becomes null.
                keyStore = KeyStoreUtils.generateKeyStore(mValue, mPassword.toCharArray());
                Enumeration<String> e = keyStore.aliases();
                // Only the first alias is read. A store with several entries yields the
                // certificate of whichever alias the enumeration returns first, and an empty store
                // throws, which yields null.
                String alias = e.nextElement();
                LogUtil.debug(TAG, "alias: [" + alias + "]");
                cert = keyStore.getCertificate(alias);
            }
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "KeyStoreException ", e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG, "NoSuchProviderException ", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "NoSuchAlgorithmException ", e);
        } catch (CertificateException e) {
            LogUtil.error(TAG, "CertificateException ", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "IOException ", e);
        } catch (Exception e) {
            LogUtil.error(TAG, "Exception ", e);
        }
        return cert;
    }

    /**
     * Knox 3 wrapper. It parses the content again on every call and returns null when toCert
     * fails.
     */
    public CertificateInfo ToCertInfo() {
        CertificateInfo info = null;
        Certificate cert = toCert();
        if (cert != null) {
            info = new CertificateInfo(cert);
        }
        return info;
    }

    /**
     * Builds the older enterprise CertificateInfo used with the Knox 2 SecurityPolicy, with the
     * same null rule as ToCertInfo.
     */
    public android.app.enterprise.CertificateInfo ToOldCertInfo() {
        android.app.enterprise.CertificateInfo info = null;
        Certificate cert = toCert();
        if (cert != null) {
            info = new android.app.enterprise.CertificateInfo(cert);
        }
        return info;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getKeystore() {
        return mKeystore;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getTarget() {
        return mTarget;
    }

    /**
     * Changes only the in-memory status; the managers persist it through
     * KnoxProviderUtils.updateKnoxCerts.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        // The password is masked and the content left out, and removeCert includes this string in
        // its failure log.
        return "KnoxCert{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mType='" + mType + '\'' +
                ", mAlias='" + mAlias + '\'' +
                ", mPassword='" + "******" + '\'' +
                ", mKeystore=" + mKeystore +
                ", mStatus=" + mStatus +
                ", mTarget=" + mTarget +
                '}';
    }
}
