/*
 * Holds the fields of a device report response on top of the shared RestResult status fields.
 * These include app version bounds, admin lock and app lock settings, password expiry, licensing
 * keys, and device-management and attestation flags. The class has no methods, so its values are
 * set directly on the public fields.
 */
package com.telravio.android.rest.data;

import org.json.JSONArray;

public class ReportResult extends RestResult {
    /**
     * Both error codes are negative, which keeps them apart from zero, the default of the
     * reportErrorCode field.
     */
    public static final int ERROR_CODE_DELETE_DEVICE_AP = -2;
    public static final int ERROR_CODE_DISABLE_USER_ADUC = -5;

    public int adminAppLockedReason;
    public String appMinVersion;
    public String appLatestVersion;
    public int deviceState;
    public int reportErrorCode;
    /**
     * Boxed Boolean fields such as this one stay null until they are assigned, so an unset value
     * can be told apart from false; the primitive boolean flags below default to false instead.
     */
    public Boolean isDisableLocation;
    public Boolean useTelravioAsMDM;
    public Boolean isMobileAuthenticatorEnabled;
    public Boolean isEmailSystemEnabled;
    public Boolean status;
    public String systemTenantCName;
    public String preferredTenantCName;
    public String currentCloudVersion;

    // means whether the application admin lock the client or not
    public boolean appLockedByAdmin;

    public boolean showCPSOnMobile;
    public boolean showLapmOnMobile;

    /**
     * A long field, so a zero default means no value has been assigned.
     */
    public long deviceInfoFrequency;
    
    // App Lock related values
    public boolean forceAppPin;
    public boolean isAppLockOnExit;
    public int appLockInactivityTimeOut;

    // App store related values
    public Boolean isDisableAppStore;

    // Password policy related values
    public int passwordExpirySoftDays;
    public int passwordExpiryRemainDays;
    public String passwordExpiryExpiryDate;

    public Boolean shouldEnforceLicensing;
    public String clientApiKey;
    public String elmLicenseKey;
    public String elmLicenseChecksum;

    public boolean hasAfwEntitlement;
    public boolean allowAfwProvisioningMode;
    public boolean disallowDeviceUnenrollmentByUser;
    
    // Account management related values
    public boolean notAllowedToChangePassword;

    // KNOX/SAFE related configuration
    public String ownerType;
    /**
     * Kept as a raw JSONArray, so the entries are not parsed into typed objects here.
     */
    public JSONArray derivedCredsData;
    public Boolean isDisableDerivedCredential;
    public Boolean samsungKnoxLicensed;
    public Boolean samsungSafeLicensed;

    // Indicate whether attestation is skipped
    public Boolean skipAttestation;
    public String pushNotificationProvider;
}
