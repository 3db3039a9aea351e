/*
 * Holds a Wi-Fi proxy setting and converts it to and from a JSON string. parse reads "ProxyType"
 * (default "None"), and newInstance then pulls only the keys that type uses into a Builder: a PAC
 * URL for Auto, and host, port, username and password for Manual. The password can be encrypted
 * through CipherController as it is parsed. toJsonString writes the fields back under the same key
 * names, so parse and toJsonString round-trip apart from fields that are null.
 */
package com.telravio.directcontrol.wifi;

import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.cipher.CipherController;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiProxyConfig {
    private static final String TAG = WifiProxyConfig.class.getSimpleName();

    /**
     * These strings are matched exactly by the switch in newInstance, so a different case such as
     * "manual" falls through to the default branch.
     */
    static final String PROXY_TYPE_NONE = "None";
    static final String PROXY_TYPE_AUTO = "Auto";
    static final String PROXY_TYPE_MANUAL = "Manual";

    /**
     * The fields are package-private and set once from the Builder; any field that a proxy type
     * does not read stays null, or 0 for the port.
     */
    String mProxyType;
    String mProxyHostname;
    int    mProxyPort;
    String mProxyPacUrl;
    String mProxyUsername;
    String mProxyPassword;

    private WifiProxyConfig(Builder builder){
        mProxyType = builder.mProxyType;
        mProxyHostname = builder.mProxyHostname;
        mProxyPort = builder.mProxyPort;
        mProxyPacUrl = builder.mProxyPacUrl;
        mProxyUsername = builder.mProxyUsername;
        mProxyPassword = builder.mProxyPassword;
    }

    /**
     * Any unrecognised type string takes the default branch and keeps only the type itself, with
     * no host, port or URL.
     */
    static WifiProxyConfig newInstance(String proxyType, JSONObject jsonObject, boolean needEncrypt){

        WifiProxyConfig config ;
        switch (proxyType){
            case PROXY_TYPE_AUTO:
                config = new Builder().proxyType(proxyType)
                        .proxyPacUrl(jsonObject.optString("ProxyPACURL"))
                        .build();
                break;
            case PROXY_TYPE_MANUAL:
                config = new Builder().proxyType(proxyType)
                        .proxyHostname(jsonObject.optString("ProxyServer"))
                        .proxyPort(jsonObject.optInt("ProxyServerPort"))
                        .proxyUsername(jsonObject.optString("ProxyUsername"))
                        .proxyPassword(jsonObject.optString("ProxyPassword"), needEncrypt)
                        .build();
                break;
            case PROXY_TYPE_NONE:
            default:
                config = new Builder().proxyType(proxyType)
                        .build();
                break;
        }

        return config;
    }

    /**
     * Returns null for a null or empty string and for text that is not valid JSON; the parse error
     * is only logged.
     */
    public static WifiProxyConfig parse(String jsonProxyStr, boolean needEncrypt) {
        WifiProxyConfig config = null;
        if (!TextUtils.isEmpty(jsonProxyStr)){
            try {
                JSONObject jsonObject = new JSONObject(jsonProxyStr);
                String proxyType = jsonObject.optString("ProxyType", PROXY_TYPE_NONE);
                config = newInstance(proxyType, jsonObject, needEncrypt);

            } catch (JSONException e) {
                LogUtil.error(TAG, e);
            }
        }
        return config;
    }

    /**
     * Returns null for a null config; org.json drops keys whose value is null, so for an Auto
     * config the host, username and password keys are omitted while the port is written as 0.
     */
    public static String toJsonString(WifiProxyConfig wifiProxyOption){
        String jsonString = null;
        if(wifiProxyOption!=null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ProxyType", wifiProxyOption.mProxyType);
                jsonObject.put("ProxyServer", wifiProxyOption.mProxyHostname);
                jsonObject.put("ProxyServerPort", wifiProxyOption.mProxyPort);
                jsonObject.put("ProxyPACURL", wifiProxyOption.mProxyPacUrl);
                jsonObject.put("ProxyUsername", wifiProxyOption.mProxyUsername);
                jsonObject.put("ProxyPassword",wifiProxyOption.mProxyPassword);
                jsonString = jsonObject.toString();
            } catch (JSONException e) {
                LogUtil.error(TAG,e);
            }
        }
        return jsonString;
    }

    /**
     * The Builder collects values with chained setters; build copies them into a new
     * WifiProxyConfig, so the builder can be reused afterwards.
     */
    public static final class Builder {
        private String mProxyType;
        private String mProxyHostname;
        private int    mProxyPort;
        private String mProxyPacUrl;
        private String mProxyUsername;
        private String mProxyPassword;

        Builder proxyType(String val) {
            mProxyType = val;
            return this;
        }

        Builder proxyHostname(String val) {
            mProxyHostname = val;
            return this;
        }

        Builder proxyPort(int val) {
            mProxyPort = val;
            return this;
        }

        Builder proxyPacUrl(String val) {
            mProxyPacUrl = val;
            return this;
        }

        Builder proxyUsername(String val) {
            mProxyUsername = val;
            return this;
        }

        /**
         * Encryption happens here, at build time, through the shared CipherController instance
         * rather than when the config is serialised.
         */
        Builder proxyPassword(String val, boolean needEncrypt) {
            if (needEncrypt){
                mProxyPassword = CipherController.getInstance().encrypt(val);
            } else {
                mProxyPassword = val;
            }
            return this;
        }
        public WifiProxyConfig build() {
            return new WifiProxyConfig(this);
        }

    }
}
