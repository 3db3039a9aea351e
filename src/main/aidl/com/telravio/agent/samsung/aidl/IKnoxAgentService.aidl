package com.telravio.agent.samsung.aidl;

import com.telravio.agent.samsung.aidl.CertificateControlInfoSAFE;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.aidl.X509CertificateSAFE;

/**
 * Knox container, certificate and SE Android calls the app makes on the Samsung agent, bound with
 * the action com.telravio.agent.samsung.action.BIND_KNOX_SERVICE. Implemented by
 * AbstractKnoxAgentService and its KnoxAgentServiceNewNamespace and KnoxAgentServiceLegacy
 * subclasses.
 */
interface IKnoxAgentService {
    int createContainer();
    int removeContainer();
    boolean lock();
    boolean unlock();
    int applyPendingPolicies();
    int getContainerStatus();
    boolean hasOwnContainers();
    boolean doesContainerExist();
    String getSdkVersion();
    boolean installPackage(String packagePath, int installType, KnoxAppCallback callback, String packageName);
    boolean uninstallPackage(String packageName, KnoxAppCallback callback);
    boolean startApp(String packageName, String className);
    boolean stopApp(String packageName);
    String getEASID();
    void startAttestationProcess(String nonce);
    boolean isAuditLogEnabled();
    boolean syncKnoxPolicy(int policy);
    boolean clearKnoxVpn();
    boolean manuallyUpdateKnoxExchangeAccount(String correlationId);
    boolean addTrustedCaCertificateList(in List<X509CertificateSAFE> list);
    boolean clearTrustedCaCertificateList();
    boolean enableCertificateValidationAtInstall(boolean enabled);
    boolean enableOcspCheck(String pkgName, boolean enabled);
    boolean enableRevocationCheck(String pkgName, boolean enabled);
    List<CertificateControlInfoSAFE> getTrustedCaCertificateList();
    boolean isCertificateFailureNotificationEnabled();
    boolean isOcspCheckEnabled(String pkgName);
    boolean isRevocationCheckEnabled(String pkgName);
    boolean removeTrustedCaCertificateList(in List<X509CertificateSAFE> list);
    boolean isCertificateValidationAtInstallEnabled();
    boolean amsGetEnforce();
    boolean amsSetEnforce(boolean value);
    boolean amsSetLogLevel(int flag);
    boolean setSELinuxEnforcing();
    boolean getSELinuxMode();
    int getSEAndroidAgent();
    int setSEAppContexts(in byte[] seAppContexts);
    int setFileContexts(in byte[] fileContexts);
    int setPropertyContexts(in byte[] propertyContexts);
    int setSELinuxPolicy(in byte[] sePolicy);
    int revokeSELinuxPolicy();
}
