/*
 * Gives each named background service a fixed integer job ID and offers a lookup from service name
 * to that ID. The constants run from 1000 to 1022 with no gaps or repeats. The static block fills
 * the public jobIds map once, when the class loads. Callers look up an ID by the service's name
 * string, and HashMap.get returns null for any name that has no entry.
 */
package com.telravio.android;

import java.util.HashMap;

public class JobIdConstants {
    /**
     * A new service needs a value no other constant uses, plus a matching put in the static block;
     * 1023 is the next free value.
     */
    public static final int AFW_SERVICE_JOB_ID = 1000;
    public static final int APPS_UPDATE_SERVICE_JOB_ID = 1001;
    public static final int AUTHENTICATION_SERVICE_JOB_ID = 1002;
    public static final int CLIENT_COMMAND_SERVICE_JOB_ID = 1003;
    public static final int CUSTOM_SCHEME_SERVICE_JOB_ID = 1004;
    public static final int DEVICE_KIOSK_SERVICE_JOB_ID = 1005;
    public static final int DOWNLOAD_SERVICE_JOB_ID = 1006;
    public static final int ENROLLMENT_ANNOUNCEMENT_SERVICE_JOB_ID = 1007;
    public static final int EXCHANGE_SERVICE_JOB_ID = 1008;
    public static final int GENERIC_BACKGROUND_SERVICE_JOB_ID = 1009;
    public static final int LOG_UPLOAD_SERVICE_JOB_ID = 1010;
    public static final int LOG_IN_SERVICE_JOB_ID = 1011;
    public static final int LOG_OUT_SERVICE_JOB_ID = 1012;
    public static final int MCM_LOCAL_AUTH_SERVICE_JOB_ID = 1013;
    public static final int MDM_RETRIEVE_SERVICE_JOB_ID = 1014;
    public static final int MDM_TEST_SERVICE_JOB_ID = 1015;
    public static final int MFA_NOTIFICATION_SERVICE_JOB_ID = 1016;
    public static final int ON_BOOT_SERVICE_JOB_ID = 1017;
    public static final int KNOX_INTENT_SERVICE_JOB_ID = 1018;
    public static final int KNOX2_INTENT_SERVICE_JOB_ID = 1019;
    public static final int KNOX_LICENSE_HANDLING_SERVICE_JOB_ID = 1020;
    public static final int REPORTING_SERVICE_JOB_ID = 1021;
    public static final int SELF_UPDATE_SERVICE_JOB_ID = 1022;

    /**
     * Holds 23 entries, one per constant, all added by the static block. Lookups need the exact
     * key string, case included, so "loginService" would miss the "LoginService" entry.
     */
    public static final HashMap<String, Integer> jobIds = new HashMap<>();

    static {
        // The order of the puts differs from numeric order: LoginService (1011) comes before
        // LogUploadService (1010), and KnoxLicenseHandlingService (1020) comes before
        // KnoxIntentService (1018). HashMap ignores insertion order, so only the pairing of key
        // and value matters.
        jobIds.put("AfwService", AFW_SERVICE_JOB_ID);
        jobIds.put("AppsUpdateService", APPS_UPDATE_SERVICE_JOB_ID);
        jobIds.put("AuthenticationService", AUTHENTICATION_SERVICE_JOB_ID);
        jobIds.put("ClientCommandService", CLIENT_COMMAND_SERVICE_JOB_ID);
        jobIds.put("CustomSchemeService", CUSTOM_SCHEME_SERVICE_JOB_ID);
        jobIds.put("DeviceKioskService", DEVICE_KIOSK_SERVICE_JOB_ID);
        jobIds.put("DownloadService", DOWNLOAD_SERVICE_JOB_ID);
        jobIds.put("EnrollmentAnnouncementService", ENROLLMENT_ANNOUNCEMENT_SERVICE_JOB_ID);
        jobIds.put("ExchangeService", EXCHANGE_SERVICE_JOB_ID);
        jobIds.put("GenericBackgroundService", GENERIC_BACKGROUND_SERVICE_JOB_ID);
        jobIds.put("LoginService", LOG_IN_SERVICE_JOB_ID);
        jobIds.put("LogoutService", LOG_OUT_SERVICE_JOB_ID);
        jobIds.put("LogUploadService", LOG_UPLOAD_SERVICE_JOB_ID);
        jobIds.put("MCMLocalAuthService", MCM_LOCAL_AUTH_SERVICE_JOB_ID);
        jobIds.put("MdmRetrieveService", MDM_RETRIEVE_SERVICE_JOB_ID);
        jobIds.put("MdmTestService", MDM_TEST_SERVICE_JOB_ID);
        jobIds.put("MfaNotificationService", MFA_NOTIFICATION_SERVICE_JOB_ID);
        jobIds.put("OnBootService", ON_BOOT_SERVICE_JOB_ID);
        jobIds.put("KnoxLicenseHandlingService", KNOX_LICENSE_HANDLING_SERVICE_JOB_ID);
        jobIds.put("KnoxIntentService", KNOX_INTENT_SERVICE_JOB_ID);
        jobIds.put("Knox2IntentService", KNOX2_INTENT_SERVICE_JOB_ID);
        jobIds.put("ReportingService", REPORTING_SERVICE_JOB_ID);
        jobIds.put("SelfUpdateService", SELF_UPDATE_SERVICE_JOB_ID);
    }
}
