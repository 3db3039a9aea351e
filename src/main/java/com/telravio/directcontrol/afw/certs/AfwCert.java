package com.telravio.directcontrol.afw.certs;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.db.DBUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * When app is a device owner app, we can install certificate in CaStore or private key to system keychain silently
 */
public class AfwCert {
    private static final String TAG = "AfwCert";
    public static final String CLOUD_KEY_CER_FILE_NAME="certificateFileName";

    public String id; //Primary key for afw cert
    public String certName; //Certificate file name, used to look up the cert in the database
    public String certContent; // Base64 encoded certificate data
    //If this key is true, when the APP in device owner mode, we will use DPM.installCaCert to install CA cert
    //If this key is false, when the APP in device owner mode, we will use DPM.installKeyPair to install private key
    //to system keychain.
    public boolean isCaCert;
    public AfwManager.PolicyState policyStatus = AfwManager.PolicyState.PENDING;
    public String userCertPassword; //Password to open pkcs12 binary data
    public String certAlias; // Alias to load this certificate when we want to access the certificate/private key

    public AfwCert(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "AfwCert NSDictionary-Begin");
        // The id only needs to be unique per object, in the form "<millis>-<identity hash>". Two
        // certs parsed in the same millisecond normally still differ by the hash part.
        id = Calendar.getInstance().getTimeInMillis() + "-" + super.hashCode();
        NSObject certName = payloadDict.objectForKey(CLOUD_KEY_CER_FILE_NAME);
        // Missing string keys become "" rather than null. Later calls such as
        // userCertPassword.toCharArray() in the controller then do not fail when a key is absent.
        if(certName != null){
            this.certName = certName.toString();
        }else{
            this.certName = "";
        }
        if(payloadDict.objectForKey("content") != null){
            this.certContent = payloadDict.objectForKey("content").toString();
        }else{
            this.certContent = "";
        }

        NSObject isCaCert = payloadDict.objectForKey("IsCaCert");
        // If IsCaCert is absent the field stays false, meaning a key pair. A present value must be
        // an NSNumber or the cast throws.
        if(isCaCert != null){
            this.isCaCert = ((NSNumber)isCaCert).boolValue();
        }

        NSObject userCertPassword = payloadDict.objectForKey("Password");
        if(userCertPassword != null){
            this.userCertPassword = userCertPassword.toString();
        }else{
            this.userCertPassword = "";
        }

        NSObject certAlias = payloadDict.objectForKey("Alias");
        if(certAlias != null){
            this.certAlias = certAlias.toString();
        }else{
            this.certAlias = "";
        }
        LogUtil.debug(TAG, toString());
        LogUtil.debug(TAG, "AfwCert NSDictionary-End");
    }

    public AfwCert(Cursor c) {
        LogUtil.debug(TAG,"AfwCert cursor-Begin");
        int index = DBUtils.getDBColumnIndex(c, "_id");
        this.id = c.getString(index);
        LogUtil.debug(TAG, "id = " + this.id);
        index = DBUtils.getDBColumnIndex(c, "certname");
        this.certName = c.getString(index);
        LogUtil.debug(TAG, "mCertName = " + this.certName);
        index = DBUtils.getDBColumnIndex(c, "content");
        this.certContent = c.getString(index);
        index = DBUtils.getDBColumnIndex(c, "iscacert");
        // toContentValues stores the boolean, which SQLite keeps as 1 or 0.
        this.isCaCert = c.getInt(index)>0;
        LogUtil.debug(TAG, "isCaCert = " + isCaCert);
        index = DBUtils.getDBColumnIndex(c, "status");
        int status = c.getInt(index);
        // status holds the enum ordinal written by toContentValues. Reordering or removing
        // PolicyState constants changes the meaning of stored rows, and an out-of-range value
        // throws ArrayIndexOutOfBoundsException.
        policyStatus = AfwManager.PolicyState.values()[status];
        LogUtil.debug(TAG, "Cert status = " + status);
        index = DBUtils.getDBColumnIndex(c, "password");
        this.userCertPassword = c.getString(index);
        index = DBUtils.getDBColumnIndex(c, "alias");
        this.certAlias = c.getString(index);
        LogUtil.debug(TAG, "Cert alias = " + certAlias);
        LogUtil.debug(TAG, "AfwCert cursor-End");
    }

    public String toString() {
        return super.toString() + " certName: " + this.certName + " isCaCert: " + this.isCaCert +
        " certAlias: " + this.certAlias;
    }

    /**
     * Column names must match those read by the Cursor constructor. _id carries the generated id.
     */
    public ContentValues toContentValues() {
        LogUtil.debug(TAG, "toContentValues-Begin");
        ContentValues values = new ContentValues();
        values.put("certname", this.certName);
        values.put("content", this.certContent);
        values.put("iscacert", this.isCaCert);
        values.put("status", this.policyStatus.ordinal());
        values.put("password", this.userCertPassword);
        values.put("alias", this.certAlias);
        values.put("_id", this.id);
        LogUtil.debug(TAG, "toContentValues-End");
        return values;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AfwCert) {
            AfwCert o = (AfwCert)obj;
            // A cert whose status is ERROR or PENDING never compares equal to anything, so
            // saveCert treats it as changed.
            return this.policyStatus.ordinal() != AfwManager.PolicyState.ERROR.ordinal() && this.policyStatus.ordinal() != AfwManager.PolicyState.PENDING.ordinal() && this.isCaCert == o.isCaCert && StringUtils.equals(this.certName, o.certName) && StringUtils.equals(this.certContent, o.certContent) && StringUtils.equals(this.certAlias, o.certAlias) && StringUtils.equals(this.userCertPassword, o.userCertPassword);
        } else {
            return false;
        }
    }

    /**
     * Built only from name and content. Certs that compare equal also match on both, so the
     * contract with equals holds.
     */
    public int hashCode() {
        return (this.certName + this.certContent).hashCode();
    }
}
