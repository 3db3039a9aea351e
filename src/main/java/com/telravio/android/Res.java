/*
 * Supplies error message text looked up by fixed keys in a properties resource that is loaded
 * once, when the class is first initialized. The static block fills the shared Properties table.
 * Each public getter passes its private key to getString, which turns an absent entry into an
 * empty string. A missing resource or a load error leaves the table empty, and every getter then
 * returns "" rather than null or an exception.
 */
package com.telravio.android;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.IOUtils;

import java.io.InputStream;
import java.util.Properties;

public final class Res {
    private static final String TAG = "Res";
    private static final String PROPERTIES_FILE = "/message.properties";
    private static Properties properties = new Properties();

    private static final String KEY_UNKNOW = "error.unknown";
    private static final String KEY_CANT_REGISTER_SDK = "error.cant_register_sdk";
    private static final String KEY_CANT_GEN_CERT = "error.cant_gen_cert";
    private static final String KEY_INVALID_USER_OR_PASSWORD = "error.invalid_user_or_password";
    private static final String KEY_JB_DEVICE_NOT_ALLOWED = "error.jb_device_not_allowed";
    private static final String KEY_PARSING_JSON = "error.parsing_json";
    private static final String KEY_TOKEN_NOT_EXISTED = "error.saml_not_existed";
    private static final String KEY_TOKEN_INVALID = "error.saml_token_invalid";
    private static final String KEY_USER_NOT_REGISTER = "error.user_not_register";

    static {
        // Declared outside the try so the finally block can reach it for closing.
        InputStream is = null;
        try {
            is = Res.class.getResourceAsStream(PROPERTIES_FILE);
            if (is != null) {
                properties.load(is);
            }
        } catch (Exception e) {
            // Load failures are only logged, not rethrown, so class initialization still succeeds;
            // getMessage can be null, hence the empty-string substitute.
            LogUtil.error(TAG, e.getMessage() == null ? "" : e.getMessage(), e);
        } finally {
            IOUtils.closeSilently(is);
        }
    }

    private Res() {
    }

    public static String userNotRegister() {
        return getString(KEY_USER_NOT_REGISTER);
    }

    public static String errorUnknown() {
        return getString(KEY_UNKNOW);
    }

    public static String cantRegisterSDK() {
        return getString(KEY_CANT_REGISTER_SDK);
    }

    public static String cantGenCert() {
        return getString(KEY_CANT_GEN_CERT);
    }

    public static String invalidUserOrPassword() {
        return getString(KEY_INVALID_USER_OR_PASSWORD);
    }

    public static String jbDeviceNotAllowed() {
        return getString(KEY_JB_DEVICE_NOT_ALLOWED);
    }

    public static String parsingJsonError() {
        return getString(KEY_PARSING_JSON);
    }

    public static String samlTokenNotExisted() {
        return getString(KEY_TOKEN_NOT_EXISTED);
    }

    public static String samlTokenInvalid() {
        return getString(KEY_TOKEN_INVALID);
    }

    /**
     * Maps an absent key to "" so callers can display the result without null checks; for example,
     * a key missing from the file yields an empty message, not the key name.
     */
    private static String getString(String key) {
        String msg = properties.getProperty(key);
        if (msg == null) msg = "";
        return msg;
    }
}
