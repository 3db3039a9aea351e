/*
 * Defines the integer codes for the generic Knox payload's keys and the map from cloud key name to
 * code that KnoxGenericProfileController dispatches on.
 */
package com.telravio.directcontrol.knox.generic;

import java.util.HashMap;
import java.util.Map;

public class KnoxGenericUtils {
    static final int PASSCODE = 1;
    static final int APP_WHITE_LIST = 2;
    static final int PER_APP_VPN = 3;
    static final int ALL_APP_VPN = 4;

    static final int PER_DEVICE_APP_VPN = 5;
    static final int ALL_DEVICE_APP_VPN = 6;

    static final int CONTAINER_CREATE = 7;
    static final int KNOX_CONTAINER_TYPE = 9;
    static final int KNOX_CONTAINER_NAME = 10;

    /**
     * Numbered 8, between the container-create and container-type codes, although it is declared
     * last.
     */
    static final int ALLOW_DATA_SYNC = 8;

    /**
     * Returns a new map on each call, so a caller may change it without affecting others. Keys
     * must match exactly, including mixed capitalization such as "knoxContainerType" beside
     * "KnoxContainerName".
     */
    public static Map<String, Integer> getRecognizedKeyMap() {
        Map<String, Integer> recognizedKeys = new HashMap<>();
        recognizedKeys.put("Passcode", PASSCODE);
        recognizedKeys.put("appWhitelist", APP_WHITE_LIST);
        recognizedKeys.put("perAppVpn", PER_APP_VPN);
        recognizedKeys.put("AllAppVpn", ALL_APP_VPN);
        recognizedKeys.put("perDeviceAppVpn", PER_DEVICE_APP_VPN);
        recognizedKeys.put("AllDeviceAppVpn", ALL_DEVICE_APP_VPN);
        recognizedKeys.put("containerCreate", CONTAINER_CREATE);
        recognizedKeys.put("knoxContainerType", KNOX_CONTAINER_TYPE);
        recognizedKeys.put("KnoxContainerName", KNOX_CONTAINER_NAME);
        recognizedKeys.put("AllowDataSync", ALLOW_DATA_SYNC);
        return recognizedKeys;
    }

}
