/*
 * Exposes Knox container, app, attestation, audit log, VPN, Exchange and certificate-policy
 * operations through a binder interface, and every interface method routes its body through
 * securityCall. Each method wraps its work in a lambda. securityCall first checks that the binder
 * caller's uid matches this app's own uid, then runs the lambda and returns its value. If the
 * check fails or the lambda throws, it returns the method's fallback instead. Container and app
 * work goes through the instance from KnoxManagerFactory.getKnoxInstance(), while certificate
 * methods fetch a CertificatePolicy from the Knox EnterpriseKnoxManager built from mContext on
 * each call. Apart from the context and log tag, no state is kept between calls.
 */
package com.telravio.agent.samsung.knox.agent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.telravio.agent.samsung.ObjectConverterUtility;
import com.telravio.agent.samsung.aidl.CertificateControlInfoSAFE;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.aidl.X509CertificateSAFE;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.auditlog.AbstractAuditLogPolicyManager;
import com.telravio.agent.samsung.knox.exchange.AbstractKnoxExchangePolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Declared abstract, so only a subclass can be created; it inherits all binder methods and the
 * caller check unchanged.
 */
public abstract class AbstractKnoxAgentService extends IKnoxAgentService.Stub {
    /**
     * Built from the runtime class, so log lines carry the concrete subclass's simple name rather
     * than this base class's.
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Set once in the constructor. It is used to look up this app's own package uid for the caller
     * check and to obtain the Knox CertificatePolicy.
     */
    protected Context mContext;

    public AbstractKnoxAgentService(Context context) {
        mContext = context;
    }

    @Override
    public int createContainer() throws RemoteException {
        // Integer-returning Knox calls use -1 as the fallback, so a -1 result may come from a
        // rejected caller, a thrown exception or Knox itself.
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().createContainer(), -1);
    }

    @Override
    public int removeContainer() throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().removeContainer(), -1);
    }

    @Override
    public boolean lock() throws RemoteException {
        // Boolean operations fall back to false whether the caller is rejected or the Knox call
        // throws.
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().lock(), false);
    }

    @Override
    public boolean unlock() throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().unlock(), false);
    }

    @Override
    public int applyPendingPolicies() throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().applyPendingPolicies(), -1);
    }

    @Override
    public int getContainerStatus() throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().getContainerStatus(), -1);
    }

    @Override
    public boolean hasOwnContainers() throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().hasOwnContainers(), false);
    }

    @Override
    public boolean doesContainerExist() throws RemoteException {
        // Runs the same hasOwnContainers query as the method above, so both methods return
        // identical values.
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().hasOwnContainers(), false);
    }

    @Override
    public String getSdkVersion() throws RemoteException {
        // Reads the version from the com.sec Knox manager and converts it with toString. The
        // method returns null when the caller is rejected or the lookup throws.
        return securityCall(() -> EnterpriseKnoxManager.getInstance().getVersion().toString(), null);
    }

    @Override
    public boolean installPackage(String packagePath, int installType, KnoxAppCallback callback, String packageName) throws RemoteException {
        // All arguments, including the callback, are handed to the Knox instance unchanged; the
        // boolean returned is only that call's immediate result.
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().installPackage(packagePath, installType, callback, packageName), false);
    }

    @Override
    public boolean uninstallPackage(String packageName, KnoxAppCallback callback) throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().uninstallPackage(packageName, callback), false);
    }

    @Override
    public boolean startApp(String packageName, String className) throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().startApp(packageName, className), false);
    }

    @Override
    public boolean stopApp(String packageName) throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().stopApp(packageName), false);
    }

    @Override
    public String getEASID() throws RemoteException {
        return securityCall(() -> KnoxManagerFactory.getKnoxInstance().getEASID(), null);
    }

    @Override
    public void startAttestationProcess(String nonce) throws RemoteException {
        // securityCall needs a return value, so the void attestation start returns null. A failure
        // here is only logged and never reaches the binder caller.
        securityCall(()-> {
            KnoxManagerFactory.getKnoxInstance().startAttestation(mContext, nonce);
            return null;
        }, null);

    }

    @Override
    public boolean isAuditLogEnabled() throws RemoteException {
        return securityCall(() -> {
            boolean isEnable = false;
            // Only a manager of type AbstractAuditLogPolicyManager can be queried. Any other type,
            // including null since instanceof is false for null, leaves the answer false.
            AbstractKnoxPolicyManager knoxPolicyManager = KnoxManagerFactory.getKnoxInstance().getAuditLogPolicyManager();
            if (knoxPolicyManager instanceof AbstractAuditLogPolicyManager) {
                isEnable = ((AbstractAuditLogPolicyManager) knoxPolicyManager).getAuditLogService().isAuditLogEnabled();
            }
            LogUtil.debug(TAG, "isAuditLogEnabled: " + isEnable);
            return isEnable;
        }, false);

    }

    @Override
    public boolean syncKnoxPolicy(int policy) throws RemoteException {
        return securityCall(() -> {
            // Each requested policy value is logged before it is passed on, so the log shows the
            // request even if the sync throws.
            LogUtil.info(TAG, "syncKnoxPolicy: " + policy);
            return KnoxManagerFactory.getKnoxInstance().syncKnoxPolicy(policy);
        }, false);
    }

    @Override
    public boolean clearKnoxVpn() throws RemoteException {
        return securityCall(() -> {
            AbstractKnoxManager knoxManager = KnoxManagerFactory.getKnoxInstance();
            // The && short-circuits: if the generic VPN policy does not return STATUS_SUCCESS,
            // applyKnoxVpnPolicy is never called and false is returned. True requires both calls
            // to return STATUS_SUCCESS.
            return (knoxManager.applyKnoxGenericVpnPolicy() == AbstractKnoxManager.STATUS_SUCCESS) && (knoxManager.applyKnoxVpnPolicy() == AbstractKnoxManager.STATUS_SUCCESS);
        }, false);
    }

    @Override
    public boolean manuallyUpdateKnoxExchangeAccount(String correlationId) throws RemoteException {
        return securityCall(() -> {
            AbstractKnoxPolicyManager exchangePolicyManager = KnoxManagerFactory.getKnoxInstance().getExchangePolicyManager();
            Boolean updated;
            // When the manager is an AbstractKnoxExchangePolicyManager, true is reported once the
            // update returns without throwing. A throw goes to securityCall and yields false, and
            // any other manager type, or null, is logged and yields false.
            if (exchangePolicyManager instanceof AbstractKnoxExchangePolicyManager) {
                ((AbstractKnoxExchangePolicyManager) exchangePolicyManager).manuallyUpdateKnoxExchangeAccount(correlationId);
                updated = true;
            } else {
                LogUtil.info(TAG, "manuallyUpdateKnoxExchangeAccount " + exchangePolicyManager);
                updated = false;
            }
            return updated;
        }, false);
    }

    @Override
    public boolean addTrustedCaCertificateList(List<X509CertificateSAFE> list) throws RemoteException {
        return securityCall(()-> {
            // Each certificate method fetches the CertificatePolicy again from a manager built
            // with mContext rather than caching it in a field.
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            // The parcelable wrappers are converted to java.security X509Certificate objects
            // before Knox sees them. If that conversion throws, the method returns the false
            // fallback.
            List<X509Certificate> certs = ObjectConverterUtility.convertToX509Certificate(list);
            boolean result = certificatePolicy.addTrustedCaCertificateList(certs);
            LogUtil.debug(TAG, "addTrustedCaCertificateList: "+result);
            return result;
        }, false);
    }

    @Override
    public boolean clearTrustedCaCertificateList() throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean result = certificatePolicy.clearTrustedCaCertificateList();
            LogUtil.debug(TAG, "clearTrustedCaCertificateList: "+result);
            return result;
        }, false);
    }

    @Override
    public boolean enableCertificateValidationAtInstall(boolean enabled) throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean result = certificatePolicy.enableCertificateValidationAtInstall(enabled);
            // Setter-style calls log both the requested flag and the Knox result, so a refused
            // change shows up as enabled true with result false.
            LogUtil.debug(TAG, "enableCertificateValidationAtInstall, enabled: "+enabled+" result: "+result);
            return result;
        }, false);
    }

    @Override
    public boolean enableOcspCheck(String pkgName, boolean enabled) throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean result = certificatePolicy.enableOcspCheck(pkgName, enabled);
            LogUtil.debug(TAG, "enableOcspCheck, pkgName:"+pkgName+" enabled: "+enabled+" result: "+result);
            return result;
        }, false);
    }

    @Override
    public boolean enableRevocationCheck(String pkgName, boolean enabled) throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean result = certificatePolicy.enableRevocationCheck(pkgName, enabled);
            LogUtil.debug(TAG, "enableRevocationCheck, pkgName:"+pkgName+" enabled: "+enabled+" result: "+result);
            return result;
        }, false);
    }

    @Override
    public List<CertificateControlInfoSAFE> getTrustedCaCertificateList() throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            // Knox's certificate-control entries are converted back into parcelable wrappers for
            // the binder reply. A rejected caller or an exception yields null rather than an empty
            // list.
            return ObjectConverterUtility.convertToCertCrtlInfoSAFEList(certificatePolicy.getTrustedCaCertificateList());
        }, null);
    }

    @Override
    public boolean isCertificateFailureNotificationEnabled() throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean isEnabled = certificatePolicy.isCertificateFailureNotificationEnabled();
            LogUtil.debug(TAG, "isCertificateFailureNotificationEnabled: "+isEnabled);
            return isEnabled;
        }, false);
    }

    @Override
    public boolean isOcspCheckEnabled(String pkgName) throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean isEnabled = certificatePolicy.isOcspCheckEnabled(pkgName);
            LogUtil.debug(TAG, "isOcspCheckEnabled, pkgName: "+pkgName+" isEnabled: "+isEnabled);
            return isEnabled;
        }, false);
    }

    @Override
    public boolean isRevocationCheckEnabled(String pkgName) throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean isEnabled = certificatePolicy.isRevocationCheckEnabled(pkgName);
            LogUtil.debug(TAG, "isRevocationCheckEnabled, pkgName: "+pkgName+" isEnabled: "+isEnabled);
            return isEnabled;
        }, false);
    }

    @Override
    public boolean removeTrustedCaCertificateList(List<X509CertificateSAFE> list) throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            List<X509Certificate> certificates = ObjectConverterUtility.convertToX509Certificate(list);
            // Removal mirrors addTrustedCaCertificateList, including the same conversion and the
            // false fallback.
            boolean success = certificatePolicy.removeTrustedCaCertificateList(certificates);
            LogUtil.debug(TAG, "removeTrustedCaCertificateList: " + success);
            return success;
        }, false);
    }

    @Override
    public boolean isCertificateValidationAtInstallEnabled() throws RemoteException {
        return securityCall(() -> {
            CertificatePolicy certificatePolicy = com.samsung.android.knox.EnterpriseKnoxManager.getInstance(mContext).getCertificatePolicy();
            boolean isEnabled = certificatePolicy.isCertificateValidationAtInstallEnabled();
            LogUtil.debug(TAG, "isCertificateValidationAtInstallEnabled: "+isEnabled);
            return isEnabled;
        }, false);
    }

    /**
     * Compares the uid of the process making the current binder transaction with the uid of this
     * app's own package. For example, a caller uid of 10123 against an own uid of 10123 gives
     * true, while 10200 gives false. getCallingUid is the static Binder method reached through the
     * generated stub, so it reflects whichever transaction is running on this thread. A failed
     * package lookup is logged and the check returns false.
     */
    private boolean verifyKnoxBindingProcess() {
        boolean isValidBinding = false;

        try {
            int callingUid = ISAFEAgentService.Stub.getCallingUid();
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            int currentUid = info.applicationInfo.uid;

            if (callingUid == currentUid) {
                isValidBinding = true;
            }
        }catch(PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, "verifyKnoxBindingProcess", e);
        }

        return isValidBinding;
    }

    /**
     * A callable-style hook whose call may throw any checked exception, so the lambdas can use
     * Knox and conversion APIs without their own try blocks.
     */
    protected interface SecurityCall<T> {
        T call() throws Exception;
    }

    // Runs the call only when the binder caller has this app's uid; otherwise returns def.
    protected <T> T securityCall(SecurityCall<T> callable, T def) {
        // Starting from def means the fallback is returned on both the rejected path and the
        // failing path.
        T result = def;

        // The uid check runs before the lambda, so a rejected request never reaches any Knox API.
        if(!verifyKnoxBindingProcess()) {
            LogUtil.warning(TAG, "Request doesn't come from authorized source");
        } else {
            try {
                // Any Exception from the lambda is caught and logged, so binder callers see the
                // fallback instead of an error. Errors are not caught and still propagate.
                result = callable.call();
            } catch (Exception e) {
                LogUtil.error(TAG, "securityCall", e);
            }
        }

        return result;
    }
}
