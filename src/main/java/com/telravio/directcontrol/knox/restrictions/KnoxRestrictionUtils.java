/*
 * Holds the static lookup tables for the Knox restriction profile: payload key name to numeric
 * policy key, and policy key to status key. getKnoxProfileMap builds a new map on each call, but
 * every KnoxPolicyProfile it creates shares the same two static maps. The getters return those
 * maps themselves, so a change made through them is seen by every later profile.
 */
package com.telravio.directcontrol.knox.restrictions;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class KnoxRestrictionUtils {
    /**
     * Payload key name to policy key. 5208 has no entry because AllowChangeDataSync entries supply
     * both 5207 and 5208.
     */
    private static Map<String, Integer> mRecognizedKeyMap = new HashMap<String, Integer>();
    /**
     * Policy key to status key; checkPolicyResult reads the 5207 and 5208 entries through the
     * profile.
     */
    private static Map<Integer, String> mPolicyKeyStatusMap = new HashMap<Integer, String>();
    static {

        // initialize RecognizedKeyMap
        mRecognizedKeyMap.put("AllowShareList",
                5201);
        mRecognizedKeyMap
                .put("AllowCamera", 5202);
        mRecognizedKeyMap.put("UseSecureKeypad",
                5203);

        mRecognizedKeyMap.put("SetScreenCapture",
                5204);
        mRecognizedKeyMap
                .put("AllowMoveFilesToContainer",
                        5205);
        mRecognizedKeyMap.put("AllowMoveFilesToOwner",
                5206);
        mRecognizedKeyMap.put("EnableBluetooth", 5209);
        mRecognizedKeyMap.put("EnableNFC", 5210);
        mRecognizedKeyMap.put("AllowChangeDataSync", 5207);
        mRecognizedKeyMap.put("SdCardAccessWhiteList", 5211);
        mRecognizedKeyMap.put("EnableUSBAccess", 5212);
        mRecognizedKeyMap.put("AllowContactsSharing", 5213);
        mRecognizedKeyMap.put("AllowOtherAdminAppInstallation", 5214);

        // initialize PolicyKeyStatusMap
        mPolicyKeyStatusMap.put(5201,
                "knox_restriction_allow_sharelist");
        mPolicyKeyStatusMap.put(5202,
                "knox_restriction_allow_camera");
        mPolicyKeyStatusMap
                .put(5203,
                        "knox_restriction_use_securekeypad");
        mPolicyKeyStatusMap
                .put(5204,
                        "knox_restriction_set_screen_capture");
        mPolicyKeyStatusMap
                .put(5205,
                        "knox_restriction_set_allow_move_files_to_container");
        mPolicyKeyStatusMap
                .put(5206,
                        "knox_restriction_set_allow_move_files_to_owner");
        mPolicyKeyStatusMap.put(5209, 
                "knox_restriction_enable_bluetooth");
        mPolicyKeyStatusMap.put(5210, 
                "knox_restriction_enable_nfc");
        mPolicyKeyStatusMap.put(5207, "knox_restriction_set_allow_change_data_sync");
        // Status key for the disallow side of AllowChangeDataSync, used only when judging key
        // 5207.
        mPolicyKeyStatusMap.put(5208, "knox_restriction_set_disallow_change_data_sync");
        mPolicyKeyStatusMap.put(5211, "knox_restriction_allow_sdcard_whiteList");
        mPolicyKeyStatusMap.put(5212, "knox_restriction_enable_usb_access");
        mPolicyKeyStatusMap.put(5213, "knox_restriction_allow_contacts_sharing");
        mPolicyKeyStatusMap.put(5214, "knox_restriction_allow_other_admin_app_installation");
    }
    
    public static Map<String, Integer> getRecognizedKeyMap() {
        return mRecognizedKeyMap;
    }

    public static Map<Integer, String> getPolicyKeyStatusMap() {
        return mPolicyKeyStatusMap;
    }

    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile>  knoxProfileMap = new HashMap<String, KnoxPolicyProfile>();
        // A single payload type maps to the "knox_restriction" profile built from both shared
        // tables.
        knoxProfileMap.put("com.telravio.mobile.restrictions.knox.payload", new KnoxPolicyProfile("knox_restriction", mRecognizedKeyMap, mPolicyKeyStatusMap));
        return knoxProfileMap;
    }
}
