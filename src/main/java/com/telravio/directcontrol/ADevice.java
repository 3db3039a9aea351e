package com.telravio.directcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.AppUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.entitlement.Entitlement;

/**
 * The enrolled device as the client knows it: the user, the cloud URL and the MDM endpoints.
 * Everything but the password is loaded from preferences when the instance is created; the
 * password is only kept in memory. resetInstance drops the instance, so the next getInstance
 * reloads from preferences.
 */
public final class ADevice {
    private static final String TAG = "ADevice";

    /** ENROLLMENT_TYPE value when the client manages the device (MDM). */
    public static final int SERVICE_MODE_MDM = 1;
    /** ENROLLMENT_TYPE value when the client only provides single sign-on. */
    public static final int SERVICE_MODE_SSO = 2;

    private static ADevice sInstance;

    private final Context mContext;

    /** User name the device is enrolled with */
    public String username;
    /** Password of the user, set by the login screen; never stored */
    public String password;
    /** Cloud URL: the pod URL, or the login URL while no pod is known */
    public String url;
    public String mdmServerURL;
    public String mdmCheckinURL;
    public String mdmTopic;

    private ADevice(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        username = TelravioPreferenceUtils.getString("LI_USERNAME", "");
        url = getCloudUrl();
        mdmServerURL = TelravioPreferenceUtils.getString("MDMSERVER", "");
        mdmCheckinURL = TelravioPreferenceUtils.getString("MDMCHECKIN", "");
        mdmTopic = TelravioPreferenceUtils.getString("MDMTOPIC", "");
    }

    public static synchronized ADevice getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADevice(context);
        }
        return sInstance;
    }

    public static synchronized void resetInstance() {
        sInstance = null;
    }

    /** POD_URL, falling back to LOGINURL; "" when neither is stored. */
    private static String getCloudUrl() {
        String cloudUrl = TelravioPreferenceUtils.getString("POD_URL", "");
        if (TextUtils.isEmpty(cloudUrl)) {
            cloudUrl = TelravioPreferenceUtils.getString("LOGINURL", "");
        }
        return cloudUrl;
    }

    /**
     * Re-reads the cloud URL after registration, which may have moved the device to another pod.
     */
    public void saveCloudURLs() {
        url = getCloudUrl();
        LogUtil.debug(TAG, "Cloud url: " + url);
    }

    public void saveMdmInfo() {
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        editor.putString("MDMSERVER", mdmServerURL);
        editor.putString("MDMCHECKIN", mdmCheckinURL);
        editor.putString("MDMTOPIC", mdmTopic);
        editor.commit();
    }

    /**
     * Forgets the MDM endpoints, so they are derived again from the pod URL on the next MDM
     * request.
     */
    public void resetMDMInfos() {
        mdmServerURL = "";
        mdmCheckinURL = "";
        mdmTopic = "";
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        editor.remove("MDMSERVER");
        editor.remove("MDMCHECKIN");
        editor.remove("MDMTOPIC");
        editor.commit();
    }

    /** The customer (tenant) ID the device is registered with; "" before registration. */
    public String getSystemId() {
        return TelravioPreferenceUtils.getString("telravio_customer_id", "");
    }

    /** SERVICE_MODE_MDM when the client manages the device, SERVICE_MODE_SSO otherwise. */
    public int getServiceMode() {
        return MDMUtils.isMDMEnabled() ? SERVICE_MODE_MDM : SERVICE_MODE_SSO;
    }

    public int getClientVersionCode() {
        return AppUtils.getAppVersionCode(mContext, mContext.getPackageName());
    }

    public String getClientPackageName() {
        return mContext.getPackageName();
    }

    /**
     * Work-profile policies apply only when the client runs as device or profile owner and the
     * tenant is entitled to Android for Work.
     */
    public boolean isAfwSupportedClient() {
        return AfwUtils.isInAfwMode(mContext) && Entitlement.isAfwEntitled();
    }
}
