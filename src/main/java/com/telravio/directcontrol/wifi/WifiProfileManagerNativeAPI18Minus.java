/*
 * Fills enterprise EAP settings on a WifiConfiguration through reflection, for platforms whose
 * WifiConfiguration exposes EnterpriseField objects with a setValue method. Each hook finds the
 * nested class WifiConfiguration$EnterpriseField, collects the public fields named by the string
 * constants, and looks up setValue. It then invokes setValue on each field's value taken from the
 * given configuration. A hook returns true only when all its setValue calls complete; if the
 * nested class or the method is missing, it returns false without touching the configuration.
 */
package com.telravio.directcontrol.wifi;

import android.net.wifi.WifiConfiguration;

import com.telravio.agent.samsung.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiProfileManagerNativeAPI18Minus extends WifiProfileManagerNative {

    private static final String TAG = "WifiProfileManagerNativeAPI18Minus";

    /**
     * Names of public WifiConfiguration fields, matched exactly by name during the reflection
     * lookups.
     */
    private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
    private static final String INT_EAP = "eap";
    private static final String INT_IDENTITY = "identity";
    private static final String INT_PASSWORD = "password";
    private static final String INT_PHASE2 = "phase2";
    private static final String INT_CA_CERT = "ca_cert";
    private static final String INT_CLIENT_CERT = "client_cert";
    private static final String INT_ENTERPRISE_CONFIG = "enterpriseConfig";
    private static final String INT_PRIVATE_KEY = "private_key";

    @Override
    protected boolean handleEAPConfigDetails(WifiConfiguration wc, WifiConfigObj mObj) {
        Class<?> wcEnterpriseField = null;
        boolean success = false;
        // Public nested classes are matched by binary name, so the $ separator in the string must
        // match exactly.
        for (Class<?> wcClass : WifiConfiguration.class.getClasses()) {
            if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                wcEnterpriseField = wcClass;
                break;
            }
        }
        if (wcEnterpriseField != null) {
            Field wcefAnonymousId = null, wcefEap = null, wcefIdentity = null, wcefPassword = null, wcefPhase2 = null;
            Field[] wcefFields = WifiConfiguration.class.getFields();
            // Each field is compared against the names; continue only skips the remaining
            // comparisons for that field, and a name that is never found leaves its variable null.
            for (Field wcefField : wcefFields) {
                if (wcefField.getName().equals(INT_ANONYMOUS_IDENTITY)) {
                    wcefAnonymousId = wcefField;
                    continue;
                } else if (wcefField.getName().equals(INT_EAP)) {
                    wcefEap = wcefField;
                    continue;
                } else if (wcefField.getName().equals(INT_IDENTITY)) {
                    wcefIdentity = wcefField;
                    continue;
                } else if (wcefField.getName().equals(INT_PASSWORD)) {
                    wcefPassword = wcefField;
                    continue;
                } else if (wcefField.getName().equals(INT_PHASE2)) {
                    wcefPhase2 = wcefField;
                    continue;
                }
            }
            Method wcefSetValue = null;
            // The first public method named setValue is taken; overloads are not told apart.
            for (Method m : wcEnterpriseField.getMethods()) {
                if (m.getName().trim().equals("setValue")) {
                    wcefSetValue = m;
                    break;
                }
            }
            if (wcefSetValue != null) {
                try {

                    // Each call fetches the EnterpriseField instance held by wc and sets its
                    // string value; the EAP method comes from getEapProtocol, e.g. TLS when bit
                    // 0x40 is set.
                    wcefSetValue.invoke(wcefEap.get(wc), getEapProtocol(mObj));
                    wcefSetValue.invoke(wcefPhase2.get(wc), mObj.getInnerAuthenticationIdentity());
                    wcefSetValue.invoke(wcefAnonymousId.get(wc), mObj.getOuterIdentity());

                    String userName = mObj.getUsername();
                    LogUtil.warning(TAG, "WifiEAP config " + userName);
                    wcefSetValue.invoke(wcefIdentity.get(wc), userName);
                    wcefSetValue.invoke(wcefPassword.get(wc), mObj.password);
                    // Reached only after all five values are written. An exception part-way leaves
                    // the earlier values on wc but the method still returns false.
                    success = true;

                } catch (IllegalArgumentException e) {
                    LogUtil.error(TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    LogUtil.error(TAG, e.getMessage());
                } catch (InvocationTargetException e) {
                    LogUtil.error(TAG, e.getMessage());
                }
            }
        }
        return success;
    }

    @Override
    protected boolean updateWifiPassword(WifiConfiguration config, WifiConfigObj p_wifi_obj) {
        Class<?> wcEnterpriseField = null;
        boolean success = false;
        for (Class<?> wcClass : WifiConfiguration.class.getClasses()) {
            if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                wcEnterpriseField = wcClass;
                break;
            }
        }
        if (wcEnterpriseField != null) {
            Field wcefPassword = null, wcefIdentity = null;
            Field[] wcefFields = WifiConfiguration.class.getFields();
            for (Field wcefField : wcefFields) {
                if (wcefField.getName().equals(INT_PASSWORD)) {
                    wcefPassword = wcefField;
                    continue;
                } else if (wcefField.getName().equals(INT_IDENTITY)) {
                    wcefIdentity = wcefField;
                    continue;
                }
            }
            Method wcefSetValue = null;
            for (Method m : wcEnterpriseField.getMethods()) {
                if (m.getName().trim().equals("setValue")) {
                    wcefSetValue = m;
                    break;
                }
            }
            if (wcefSetValue != null) {
                try {
                    // Identity is written before password, so if that call throws, the password
                    // keeps its old value and false is returned.
                    wcefSetValue.invoke(wcefIdentity.get(config), p_wifi_obj.getUsername());
                    wcefSetValue.invoke(wcefPassword.get(config), p_wifi_obj.password);
                    success = true;

                } catch (IllegalArgumentException e) {
                    LogUtil.error(TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    LogUtil.error(TAG, e.getMessage());
                } catch (InvocationTargetException e) {
                    LogUtil.error(TAG, e.getMessage());
                }
            }
        }
        return success;
    }

}
