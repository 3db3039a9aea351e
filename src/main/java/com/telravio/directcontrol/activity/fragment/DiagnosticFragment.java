/*
 * Builds a read-only diagnostics list of device, Knox, work-profile, MDM and push-token facts as
 * untitled-action Preference rows, each with a title and a capitalized summary. onCreate builds
 * the whole screen once, in a fixed order: basic device facts, then the Knox, work-profile,
 * MDM/token and build-branch rows. Many rows appear only when the user is authenticated or a
 * feature flag or build type allows it. onResume looks up the rows that were given keys
 * ("IS_KNOX_LICENSED", "ATTESTATION_RESULT", "IS_SAFE_LICENSED") and refreshes their summaries, or
 * removes the attestation row. Those lookups find nothing when a row was never added.
 */
package com.telravio.directcontrol.activity.fragment;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class DiagnosticFragment extends PreferenceFragment {
    private static final String TAG = "DiagnosticFragment";
    /**
     * Both fields are read from shared singletons when the fragment is constructed, before
     * onCreate uses them.
     */
    private SamsungAgentManager mSamsungAgentManager = SamsungAgentManager.getInstance();
    private DeviceProfile deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDiagnosticInformation();
    }
    @Override
    public void onResume() {
        super.onResume();
        updateSafeLicenseInDiagnostics();
        updateKnoxLicenseInDiagnostics();
        updateAttestationStateInDiagnostics();
    }

    private void initDiagnosticInformation(){
        LogUtil.debug(TAG,"initDiagnosticInformation-->Begin");
        // The screen is attached before rows are added, so findPreference in onResume searches
        // this screen.
        PreferenceScreen diagnosticInfo = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(diagnosticInfo);
        if(diagnosticInfo != null){
            addDeviceSpecificInformation(diagnosticInfo);
            addDeviceNonSpecificInformation(diagnosticInfo);
        }
    }
    private void addDeviceSpecificInformation(PreferenceScreen diagnosticInfo) {
        addBasicDeviceInformation(diagnosticInfo);
        addSafeDeviceInformation(diagnosticInfo);
        addKnoxDeviceInformation(diagnosticInfo);
        addAfwDeviceInformation(diagnosticInfo);
    }

    private void addBasicDeviceInformation(PreferenceScreen diagnosticInfo) {
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_brand_title), Build.BRAND, null));
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_manufacturer_title), Build.MANUFACTURER, null));
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_model_title), Build.MODEL, null));
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_serial_title),
                DeviceUtils.getSerialString(TelravioApplication.getAppInstance()), null));
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_build_number_title), Build.DISPLAY, null));
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_os_version_title), Build.VERSION.RELEASE, null));
        diagnosticInfo.addPreference(createPreference(getString(R.string.setting_phone_number_title), deviceProfile.getPhoneNumber(), null));
    }


    private void addSafeDeviceInformation(PreferenceScreen diagnosticInfo) {
    }

    private void addKnoxDeviceInformation(PreferenceScreen diagnosticInfo) {
        // Knox rows appear only when KnoxVersionUtil.isKnox10OrPlus() holds. The license,
        // attestation and KLMS rows also need an authenticated user.
        if (KnoxVersionUtil.isKnox10OrPlus()) {
            diagnosticInfo.addPreference(createPreference("KNOX API level",
                    String.valueOf(DeviceUtils.getKnoxApiLevel()), null));

            if (AppUtils.isAuthenticated()) {
                // The key lets updateKnoxLicenseInDiagnostics find this row on every resume and
                // refresh its summary.
                diagnosticInfo.addPreference(createPreference(getString(R.string.knox_licensed), Entitlement.isKnoxLicensed() ?
                        getString(R.string.knox_licensed_yes) : getString(R.string.knox_licensed_no), "IS_KNOX_LICENSED"));

                if (TelravioPreferenceUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", false)) {
                    // The stored value is an AttestationResult ordinal, and Unknown is used when
                    // nothing was saved.
                    int state = TelravioPreferenceUtils.getInt("ATTESTATION_RESULT",
                            AttestationUtil.AttestationResult.Unknown.ordinal());
                    String summary = null;
                    // Out-of-range values leave the summary null, which createPreference shows as
                    // "not available". The check also keeps getAttestationStateString from
                    // indexing past values().
                    if (state > -1 && state <= AttestationUtil.AttestationResult.FailedSeverConnection.ordinal()) {
                        summary = getAttestationStateString(state);
                    }
                    diagnosticInfo.addPreference(createPreference(getString(R.string.device_attestation_result),
                            summary, "ATTESTATION_RESULT"));
                }
                if (MDMUtils.isMDMEnabled()) {
                    boolean klmsModeActivated = KLMSUtil.isKLMSModeActivated();
                    diagnosticInfo.addPreference(createPreference(getString(R.string.knox_licensed_activated),
                            klmsModeActivated ? getString(R.string.knox_licensed_yes) : getString(R.string.knox_licensed_no), "PREF_KNOX_MODE_ACTIVATED"));
                }
            }
        }
    }

    private void addAfwDeviceInformation(PreferenceScreen diagnosticInfo) {
        // The supported row is always added. The entitlement row below needs both a capable device
        // and an authenticated user.
        diagnosticInfo.addPreference(
                createPreference(getString(R.string.android_for_work_supported),
                 deviceProfile.isAfwCapable() ? getString(R.string.android_for_work_supported_yes) :
                 getString(R.string.android_for_work_supported_no), null));
         if(deviceProfile.isAfwCapable() && AppUtils.isAuthenticated()) {
             boolean afwEntitlement = Entitlement.isAfwEntitled();
             diagnosticInfo.addPreference(createPreference(getString(R.string.android_for_work_entitlement),
                     afwEntitlement ? getString(R.string.android_for_work_entitlement_yes) :
                     getString(R.string.android_for_work_entitlement_no), null));
         }
    }

    private void addDeviceNonSpecificInformation(PreferenceScreen diagnosticInfo){
        if(AppUtils.isAuthenticated()) {
            boolean isMdmEnabled = MDMUtils.isMDMEnabled();
            // The vendor title takes the company name string as its format argument.
            diagnosticInfo.addPreference(createPreference(
                    getString(R.string.telravio_as_mdm_vendor, getString(R.string.company_name)),
                    isMdmEnabled ? getString(R.string.telravio_as_mdm_vendor_yes) : getString(R.string.telravio_as_mdm_vendor_no),
                    null));
            diagnosticInfo.addPreference(createPreference(getString(R.string.token), getTokenType(), null));
        }
        // The source branch row appears only when ReleaseManager says this is not a production
        // build.
        if (!ReleaseManager.isProductionBuild()) {
            diagnosticInfo.addPreference(createPreference(getString(R.string.diagnostics_branch), ReleaseManager.getSourceBranch(), null));
        }
    }

    private String getTokenType() {
        String type = PushNotificationUtil.getPushType();
        String string;
        // Null is handled before the switch, because switching on a null String throws
        // NullPointerException.
        if (type == null) {
            string = getString(R.string.unknown);
        } else {
            // The match is exact and case-sensitive. Any other value, such as "gcm", shows
            // "unknown".
            switch (type) {
                case "Gcm":
                    string = getString(R.string.gcm_token);
                    break;
                case "Fcm":
                    string = getString(R.string.fcm_token);
                    break;
                default:
                    string = getString(R.string.unknown);
                    break;
            }
        }
        return string;
    }

    private void updateSafeLicenseInDiagnostics() {
        if (AppUtils.isAuthenticated()) {
            boolean isSafeLicense = Entitlement.isSafeLicensed();
            LogUtil.debug(TAG, "updateSafeLicenseInDiagnostics ---isSafeLicense = " + isSafeLicense);
            // Null here means no row with this key was added, so only a debug line is logged.
            Preference diagnosticsSafeLicense = findPreference("IS_SAFE_LICENSED");
            if (diagnosticsSafeLicense == null) {
                LogUtil.debug(TAG, "updateKnoxLicenseInDiagnostics ---diagnosticsSafeLicense = null");
            } else {
                if (isSafeLicense) {
                    diagnosticsSafeLicense.setSummary(R.string.safe_licensed_yes);
                } else {
                    diagnosticsSafeLicense.setSummary(R.string.safe_licensed_no);
                }
            }
        }
    }
    private void updateKnoxLicenseInDiagnostics() {
        if (AppUtils.isAuthenticated()) {
            // On resume the license comes from SamsungAgentManager.isLicensedKnoxDevice, while the
            // row was first filled from Entitlement.isKnoxLicensed.
            boolean isKnoxLicense = mSamsungAgentManager.isLicensedKnoxDevice();
            LogUtil.debug(TAG, "updateKnoxLicenseInDiagnostics ---isKnoxLicense = " + isKnoxLicense);
            Preference diagnosticsKnoxLicense = findPreference("IS_KNOX_LICENSED");
            if (diagnosticsKnoxLicense == null) {
                LogUtil.debug(TAG, "updateKnoxLicenseInDiagnostics ---diagnosticsKnoxLicense = null");
            } else {
                if (isKnoxLicense) {
                    diagnosticsKnoxLicense.setSummary(R.string.knox_licensed_yes);
                } else {
                    diagnosticsKnoxLicense.setSummary(R.string.knox_licensed_no);
                }
            }
        }
    }

    private void updateAttestationStateInDiagnostics() {
        if (AppUtils.isAuthenticated()) {
            Preference diagnosticsknoxAttestation = findPreference("ATTESTATION_RESULT");
            if (diagnosticsknoxAttestation == null) {
                LogUtil.debug(TAG, "updateAttestationStateInDiagnostics ---diagnosticsknoxAttestation = null");
            } else {
                // With verification no longer required, the row added earlier is removed rather
                // than left stale.
                if (TelravioPreferenceUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", false)) {
                    int state = TelravioPreferenceUtils.getInt("ATTESTATION_RESULT",
                            AttestationUtil.AttestationResult.Unknown.ordinal());
                    LogUtil.debug(TAG, "AttestationStateStored:" + state);
                    // A stored value out of range leaves the row's previous summary unchanged.
                    if (state > -1 && state <= AttestationUtil.AttestationResult.FailedSeverConnection.ordinal()) {
                        String summary = getAttestationStateString(state);
                        diagnosticsknoxAttestation.setSummary(summary);
                    }
                } else {
                    PreferenceScreen diagnosticInfo = getPreferenceScreen();
                    diagnosticInfo.removePreference(diagnosticsknoxAttestation);
                }
            }
        }
    }

    private String getAttestationStateString(int state){
        // Callers must range-check state first, since values()[state] throws for an index outside
        // the enum.
        AttestationUtil.AttestationResult  result = AttestationUtil.AttestationResult.values()[state];
        String displayState;
        switch (result) {
            case Passed:
                displayState = getString(R.string.device_attestation_state_passed);
                break;
            case FailedAttestationServer:
                displayState = getString(R.string.device_attestation_state_failed);
                break;
            case FailedSeverConnection:
                displayState = getString(R.string.device_attestation_state_failed_server_error);
                break;
            case NotSupported:
                displayState = getString(R.string.device_attestation_state_not_supported);
                break;
            case Unknown:
                displayState = getString(R.string.device_attestation_state_unknown);
                break;
            default:
                displayState = getString(R.string.device_attestation_state_unknown);
        }
        return displayState;
    }

    /**
     * Builds one display row. An empty or null summary becomes the "not available" text, and
     * StringUtils.capitalize upper-cases only the first character, so "abc" shows as "Abc".
     */
    private Preference createPreference(final String title, final String summary, final String key) {
        String string;
        if(TextUtils.isEmpty(summary)){
            string = getString(R.string.not_available);
        }else{
            string = summary;
        }
        Preference pref = getNewPerference();
        pref.setTitle(title);

        pref.setSummary(StringUtils.capitalize(string));
        // The key is set only for a non-blank summary. A whitespace-only summary such as "  "
        // passes the isEmpty check, is shown as is, and gets no key, so the resume lookups cannot
        // find it.
        if(StringUtils.isNotBlank(string)) {
            pref.setKey(key);
        }

        LogUtil.debug(TAG,"checkTitle->" +title + "->summary->" + string);
        return pref;
    }

    private Preference getNewPerference(){
        // Each row uses the preference_child layout instead of the default preference layout.
        Preference pref = new Preference(getActivity());
        pref.setLayoutResource(R.layout.preference_child);
        return pref;
    }

}
