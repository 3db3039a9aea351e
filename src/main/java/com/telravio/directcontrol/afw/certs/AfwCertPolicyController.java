/*
 * Base class for certificate policies that installs certificates through DevicePolicyManager as
 * the device admin and mirrors each one as a row in the afw_certs table, matched by file name.
 * saveCert builds a cert from a payload dictionary, fills in a missing key-pair alias from the
 * keystore content, compares the cert with the stored row, and then installs it and inserts or
 * updates the row. installCert sets the status that the row records, and reApplyPendingCertPolicy
 * later retries rows that are not APPLIED. checkPolicyCompliance must run before doesPolicyExist
 * and getNonCompliantPolicyNumber, which read static fields shared by all instances and
 * subclasses.
 */
package com.telravio.directcontrol.afw.certs;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.IOUtils;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Crypto;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.AppUtils;
import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.util.encoders.Base64;

public abstract class AfwCertPolicyController extends AbstractPolicyController {
    private static final String TAG = "AfwCertPolicyController";
    /**
     * These handles are fetched once per instance from the application object and are used by
     * every install and uninstall call.
     */
    protected DevicePolicyManager mDPM = (DevicePolicyManager)TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
    protected  ComponentName mDeviceAdmin = DAReceiver.getComponentName(TelravioApplication.getAppInstance());
    protected ADevice mDevice = ADevice.getInstance(TelravioApplication.getAppInstance());

    //variables holding compliance check results
    protected static boolean mDoesPolicyExist = false;
    /**
     * Static, so every controller instance overwrites the same results.
     */
    protected static int mNonCompliantPolicyNumber = 0;

    protected void reApplyPendingCertPolicy(){
        LogUtil.debug(TAG,"reApplyPendingCertPolicy-begin");
        // A null name returns every stored row.
        List<AfwCert> dbCertList = getDBCert(null);
        if (dbCertList != null && dbCertList.size() > 0) {
            for (AfwCert cert : dbCertList) {
                // ERROR rows are retried as well as PENDING ones, and each retry writes the new
                // status back through updateDBCert.
                if (cert.policyStatus != AfwManager.PolicyState.APPLIED) {
                    updateDBCert(installCert(cert));
                }
            }
        }
    }

    public AfwCert getZsoCert() {
        // Returns the first row whose iszsocert column is 1, or null when no row matches.
        List<AfwCert> certList = DBAdapter.getDBInstance().getAfwCert("iszsocert=?", new String[]{"1"});
        AfwCert cert = null;
        if (certList != null && certList.size() >= 1) {
            cert = certList.get(0);
        }
        return cert;
    }

    protected AfwCert saveCert(NSDictionary payloadDict, Boolean isCaCert) {
        AfwCert cert = new AfwCert(payloadDict);
        // A non-null flag overrides the payload's IsCaCert value.
        if(isCaCert!=null){
            cert.isCaCert = isCaCert;
        }
        //Use the first private key alias from the private key as the alias if it is not set
        if(!cert.isCaCert && TextUtils.isEmpty(cert.certAlias)) {
            try {
                KeyStore keyStore = KeyStoreUtils.generateKeyStore(cert.certContent, cert.userCertPassword.toCharArray());
                Enumeration<String> aliases = keyStore.aliases();
                while(aliases.hasMoreElements()){
                    String alias = aliases.nextElement();
                    if(keyStore.isKeyEntry(alias)){
                        cert.certAlias = alias;
                        LogUtil.info(TAG, "Alias is empty, we use the alias from cert content: " + cert.certAlias);
                        break;
                    }
                }
            } catch (KeyStoreException e) {
                LogUtil.error(TAG, e);
            } catch (NoSuchProviderException e) {
                LogUtil.error(TAG, e);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.error(TAG, e);
            } catch (CertificateException e) {
                LogUtil.error(TAG, e);
            } catch (IOException e) {
                LogUtil.error(TAG, e);
            }
        }
        //Check cert duplication
        List<AfwCert> existingCertList = getDBCert(cert.certName);
        if (existingCertList != null && existingCertList.size() != 0) {
            AfwCert existingCert = existingCertList.get(0);
            // AfwCert.equals returns false whenever the stored row is ERROR or PENDING. Such a
            // cert is therefore uninstalled, deleted and installed again even when its fields
            // match. A matching, applied key pair is left untouched.
            if (!existingCert.equals(cert)) {
                deleteDBCert(uninstallCert(existingCert));
                addNewDBCert(installCert(cert));
            } else {
                // installCert checks hasCaCertInstalled first, so for a CA cert that is already
                // present only the status is refreshed, to APPLIED.
                if(cert.isCaCert) {
                    //We need always call installCert if it's CA certificate
                    updateDBCert(installCert(cert));
                }
            }
        } else {
            // The cert is installed before it is inserted, so the new row starts with the status
            // that installCert chose.
            addNewDBCert(installCert(cert));
        }
        return cert;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected AfwCert installCert(AfwCert afwCert) {
        if(afwCert.isCaCert) {
            //Use DevicePolicyManager for Android L+
            byte[] cacertbytes = Base64.decode(afwCert.certContent);
            boolean result = false;
            // A cert already in the store counts as applied, and no further install call is made.
            if(mDPM.hasCaCertInstalled(mDeviceAdmin, cacertbytes)){
                result = true;
                LogUtil.info(TAG, "CA certName " + afwCert.certName + " already installed");
            }else{
                result = mDPM.installCaCert(mDeviceAdmin, cacertbytes);
                LogUtil.info(TAG, "CA certName: " + afwCert.certName + " result: " + result);
            }
            afwCert.policyStatus = (result ? AfwManager.PolicyState.APPLIED : AfwManager.PolicyState.ERROR);
        }else{
            // Set the certificate and key to device key chain;
            // You need have the define user screen lock pattern, pin/password, otherwise it
            // doesn't allow to add the certificate and key to device key chain
            if(AppUtils.isDeviceScreenLockSet()) {
                boolean result = installPrivateKey(afwCert);
                LogUtil.info(TAG, "Private key cert " + afwCert.certName + " installation result:" + result);
                afwCert.policyStatus = (result ? AfwManager.PolicyState.APPLIED : AfwManager.PolicyState.ERROR);
            }else {
                // Without a screen lock no install is attempted. The cert stays PENDING and is
                // retried by reApplyPendingCertPolicy on a later loadPolicy.
                afwCert.policyStatus = AfwManager.PolicyState.PENDING;
            }
        }
        return afwCert;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected AfwCert uninstallCert(AfwCert afwCert) {
        if(afwCert.isCaCert) {
            byte[] cacertbytes = Base64.decode(afwCert.certContent);
            LogUtil.info(TAG, "CA cert uninstall performed:" + afwCert.certName);
            mDPM.uninstallCaCert(mDeviceAdmin, cacertbytes);
        }else{
            LogUtil.info(TAG, "No api to remove key pair from key chain" + afwCert.certName);
        }
        return afwCert;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected boolean installPrivateKey(AfwCert keyPairCert){
        InputStream sslInputStream = null;
        boolean result = false;
        try {
            // Any loading or key-recovery exception is logged and leaves result false, which
            // installCert turns into ERROR.
            KeyStore keyStore = KeyStoreUtils.generateKeyStore(keyPairCert.certContent, keyPairCert.userCertPassword.toCharArray());

            Certificate cert = Crypto.certificateFromPkcs12(keyStore);
            PrivateKey privateKey = (PrivateKey) Crypto.privateKeyFromPkcs12(keyStore);

            // The key pair goes in under certAlias, which saveCert may have taken from the
            // keystore.
            result = mDPM.installKeyPair(mDeviceAdmin, privateKey, cert, keyPairCert.certAlias);
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "Unable to load private key KeyStoreException:", e);
        } catch (CertificateException e) {
            LogUtil.error(TAG, "Unable to load private key CertificateException:", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "Unable to load private key NoSuchAlgorithmException:", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "Unable to load private key IOException:", e);
        } catch (UnrecoverableKeyException e) {
            LogUtil.error(TAG, "Unable to load private key UnrecoverableKeyException:", e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG, "Unable to load private key NoSuchProviderException:", e);
        }finally{
            IOUtils.closeSilently(sslInputStream);
        }
        return result;
    }

    protected List<AfwCert> getDBCert(String certName) {
        // A null name queries with no selection; otherwise rows are matched by certname.
        return DBAdapter.getDBInstance().getAfwCert(certName==null?null:"certname=?", (certName!=null)?new String[]{certName}:null);
    }

    protected int deleteDBCert(AfwCert cert) {
        // Deletes every row with this name, not only the row carrying this cert's id.
        int ret = DBAdapter.getDBInstance().delete("afw_certs", "certname=?", new String[]{cert.certName});
        LogUtil.debug(TAG, "Cert: " + cert.certName + " deleted: " + ret);
        return ret;
    }

    protected long updateDBCert(AfwCert cert) {
        // The update matches by certname, so every row sharing the name gets this cert's values,
        // including its _id and status.
        long ret = DBAdapter.getDBInstance().update("afw_certs", cert.toContentValues(), "certname=?", new String[]{cert.certName});
        LogUtil.debug(TAG, "Cert: " + cert.certName + " updated: " + ret);
        return ret;
    }

    protected long addNewDBCert(AfwCert cert) {
        // The row is written with the cert's generated _id together with its status ordinal.
        long ret = DBAdapter.getDBInstance().insert("afw_certs", cert.toContentValues());
        LogUtil.debug(TAG, "Cert: " + cert.certName + " added rowID: " + ret);
        return ret;
    }

    @Override
    public void checkPolicyCompliance()
    {
        // The results are reset first, so a run with no rows reports no policy and zero
        // non-compliant.
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;

        DBAdapter dba = DBAdapter.getDBInstance();
        List<AfwCert> certs= dba.getAfwCert(null, null);

        if (certs != null && certs.size() > 0) {
            mDoesPolicyExist = true;
            for (AfwCert cert : certs) {
                // Each row that is not APPLIED, whether PENDING or ERROR, counts as one
                // non-compliant policy. For example, three rows with one APPLIED give 2.
                if (cert.policyStatus != AfwManager.PolicyState.APPLIED) {
                    mNonCompliantPolicyNumber++;
                }
            }
        }
    }

    @Override
    public boolean doesPolicyExist(){
        // Reflects only the most recent checkPolicyCompliance run by any instance.
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber(){
        return mNonCompliantPolicyNumber;
    }
}
