package com.telravio.mcm.aidl;

/**
 * Enrollment data the app hands to the Knox MCM local authentication: session, server, trust
 * setting, user, user certificate and device id.
 */
interface IMCMAuthService {
    long getSessionId();
    boolean isTrustAllCerts();
    String getDomainUrl();
    String getUserName();
    byte[] getUserCert();
    String getDeviceId();
}
