package com.telravio.directcontrol.certauth;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.android.rest.JSONTags;
import com.telravio.directcontrol.db.DBUtils;
import com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary;

import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * A derived credential certificate used for certificate authentication: either issued by the cloud
 * (stored in dc_cert_auth_info, its key in the derived credential key store under the alias
 * "<RequestId>_DCCertAuth") or provisioned through Mideria.
 */
public class DcCertAuthInfo {

    private static final String ALIAS_SUFFIX = "_DCCertAuth";

    /**
     * 1: stored and live, 3: error storing it. 0 until the certificate is stored.
     */
    public int mStatus;

    private String mThumbprint;
    private String mSerialNumber;
    private String mAlias;
    private String mDisplayName;
    private String mSubject;
    private String mIssuer;
    private Date mNotBeforeDate;
    private Date mNotAfterDate;
    private String mRequestId;
    private String mCertData;
    private boolean mIsMideria;

    /**
     * From one entry of the cloud's derived credential list.
     */
    public DcCertAuthInfo(JSONObject certObject) {
        mRequestId = certObject.optString(JSONTags.CERT_AUTH_REQUEST_ID, "");
        mAlias = mRequestId + ALIAS_SUFFIX;
        mThumbprint = certObject.optString(JSONTags.CERT_AUTH_CERT_THUMBPRINT, "");
        mSerialNumber = certObject.optString(JSONTags.CERT_AUTH_SERIAL_NUMBER, "");
        mDisplayName = certObject.optString(JSONTags.CERT_AUTH_CERT_DISPLAYNAME, "");
        mSubject = certObject.optString(JSONTags.CERT_AUTH_CERT_SUBJECT, "");
        mIssuer = certObject.optString(JSONTags.CERT_AUTH_ISSUER, "");
        mCertData = certObject.optString(JSONTags.CERT_AUTH_CERT_DATA, "");
    }

    /**
     * From a dc_cert_auth_info row. The certificate data itself lives in the key store.
     */
    public DcCertAuthInfo(Cursor cursor) {
        mThumbprint = cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_cert_thumbprint"));
        mSerialNumber = cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_cert_serial_number"));
        mAlias = cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_cert_alias"));
        mDisplayName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_cert_display_name"));
        mSubject = cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_cert_subject"));
        mIssuer = cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_cert_auth_issuer"));
        mNotBeforeDate = toDate(cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_not_before_date")));
        mNotAfterDate = toDate(cursor.getString(DBUtils.getDBColumnIndex(cursor, "dc_not_after_date")));
        mStatus = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "status"));
        mRequestId = StringUtils.removeEnd(mAlias, ALIAS_SUFFIX);
    }

    /**
     * From a certificate provisioned through Mideria; it is live as soon as it is listed.
     */
    public DcCertAuthInfo(MyIDSecurityLibrary.CertificateData cert) {
        mIsMideria = true;
        mStatus = 1;
        mThumbprint = toHex(cert.thumbprint);
        mSerialNumber = toHex(cert.serialNumber);
        mDisplayName = cert.displayName;
        mAlias = cert.displayName;
        mSubject = cert.subject;
        mIssuer = cert.issuer;
        mNotBeforeDate = cert.validFrom;
        mNotAfterDate = cert.validTo;
    }

    public String getThumbprint() {
        return mThumbprint;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getIssuer() {
        return mIssuer;
    }

    public Date getNotBeforeDate() {
        return mNotBeforeDate;
    }

    public void setNotBeforeDate(Date notBeforeDate) {
        mNotBeforeDate = notBeforeDate;
    }

    public Date getNotAfterDate() {
        return mNotAfterDate;
    }

    public void setNotAfterDate(Date notAfterDate) {
        mNotAfterDate = notAfterDate;
    }

    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Base64 encoded certificate as the cloud sent it; null for stored and Mideria certificates.
     */
    public String getCertData() {
        return mCertData;
    }

    public boolean getIsMideria() {
        return mIsMideria;
    }

    /**
     * True when now lies in the validity period. A bound that is not known is not checked.
     */
    public boolean isValidCert() {
        Date now = new Date();
        return (mNotBeforeDate == null || !now.before(mNotBeforeDate))
                && (mNotAfterDate == null || !now.after(mNotAfterDate));
    }

    /**
     * Column names match those the Cursor constructor reads; dates are kept as epoch milliseconds.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("dc_cert_thumbprint", mThumbprint);
        values.put("dc_cert_serial_number", mSerialNumber);
        values.put("dc_cert_alias", mAlias);
        values.put("dc_cert_display_name", StringUtils.defaultString(mDisplayName));
        values.put("dc_cert_subject", StringUtils.defaultString(mSubject));
        values.put("dc_cert_auth_issuer", mIssuer);
        values.put("dc_not_before_date", mNotBeforeDate != null ? String.valueOf(mNotBeforeDate.getTime()) : null);
        values.put("dc_not_after_date", mNotAfterDate != null ? String.valueOf(mNotAfterDate.getTime()) : null);
        values.put("status", mStatus);
        return values;
    }

    private static Date toDate(String millis) {
        return StringUtils.isNumeric(millis) ? new Date(Long.parseLong(millis)) : null;
    }

    private static String toHex(byte[] bytes) {
        return bytes != null ? Hex.encodeHexString(bytes).toUpperCase() : null;
    }
}
