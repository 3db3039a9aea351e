package com.telravio.directcontrol.certauth;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.telravio.agent.samsung.knox.certificate.KnoxCert;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.directcontrol.db.DBUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;

/**
 * A certificate from a policy payload: a CA certificate or a PKCS12 key pair, Base64 encoded.
 * It is read from the payload keys or from a database row of the same columns as afw_certs, and
 * written back through toContentValues.
 */
public class BaseCert {
    private static final String TAG = BaseCert.class.getSimpleName();

    public String id;         //Primary key of the row
    public String name;       //certificateFileName in profile, also the name of the saved file
    public String content;    //Base64 encoded certificate data
    public boolean isCaCert;  //IsCaCert in profile: CA certificate if true, otherwise PKCS12 key pair
    public String password;   //Password to open the PKCS12 data
    public String alias;      //Alias of the installed certificate

    public BaseCert(NSDictionary payloadDict) {
        // The id only needs to be unique per object, in the form "<millis>-<identity hash>".
        id = Calendar.getInstance().getTimeInMillis() + "-" + System.identityHashCode(this);
        // Missing string keys become "" rather than null.
        name = PListUtils.getString(payloadDict, "certificateFileName", "");
        content = PListUtils.getString(payloadDict, "content", "");
        isCaCert = PListUtils.getBoolean(payloadDict, "IsCaCert", false);
        password = PListUtils.getString(payloadDict, "Password", "");
        alias = PListUtils.getString(payloadDict, "Alias", "");
    }

    public BaseCert(Cursor c) {
        id = c.getString(DBUtils.getDBColumnIndex(c, "_id"));
        name = c.getString(DBUtils.getDBColumnIndex(c, "certname"));
        content = c.getString(DBUtils.getDBColumnIndex(c, "content"));
        isCaCert = c.getInt(DBUtils.getDBColumnIndex(c, "iscacert")) > 0;
        password = c.getString(DBUtils.getDBColumnIndex(c, "password"));
        alias = c.getString(DBUtils.getDBColumnIndex(c, "alias"));
    }

    /**
     * The name the certificate data is saved under in the app's private files folder.
     */
    public String getCertFileName() {
        return name;
    }

    /**
     * Type code of the agent install calls: 0 for a root certificate, 1 for a client key pair.
     */
    public int getCertTypeInt() {
        return isCaCert ? 0 : 1;
    }

    /**
     * Type name of the Knox keystore install calls.
     */
    public String getCertTypeString() {
        return isCaCert ? KnoxCert.TYPE_CERT : KnoxCert.TYPE_PKCS12;
    }

    /**
     * CA certificates go to the default keystore, key pairs to the one for VPN and apps.
     */
    public int getTargetKeyStore() {
        return isCaCert ? KnoxCert.KEYSTORE_DEFAULT : KnoxCert.KEYSTORE_VPN_APP;
    }

    /**
     * The X.509 certificate in the content; for a key pair, the certificate of its first alias.
     * Null when the content cannot be parsed.
     */
    public Certificate parseCert() {
        Certificate cert = null;
        try {
            if (isCaCert) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                cert = certificateFactory.generateCertificate(new ByteArrayInputStream(
                        Base64.decode(content, Base64.DEFAULT)));
            } else {
                KeyStore keyStore = KeyStoreUtils.generateKeyStore(content, password.toCharArray());
                cert = keyStore.getCertificate(keyStore.aliases().nextElement());
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "parseCert failed for " + name, e);
        }
        return cert;
    }

    /**
     * Column names match those the Cursor constructor reads.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("certname", name);
        values.put("content", content);
        values.put("iscacert", isCaCert);
        values.put("password", password);
        values.put("alias", alias);
        return values;
    }

    @Override
    public String toString() {
        return "id: " + id + ", name: " + name + ", isCaCert: " + isCaCert + ", alias: " + alias;
    }
}
