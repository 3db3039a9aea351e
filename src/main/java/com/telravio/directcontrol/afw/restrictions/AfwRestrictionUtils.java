/*
 * Holds the static tables that map restriction payload keys to numeric policy codes and codes to
 * display string resources. The maps are filled once when the class loads, and the getters return
 * the maps themselves, so any change made through one is seen by every caller.
 */
package com.telravio.directcontrol.afw.restrictions;

import com.telravio.directcontrol.R;

import java.util.HashMap;
import java.util.Map;

public class AfwRestrictionUtils {

    static HashMap<String, Integer> mSupportRestriction = new HashMap<String, Integer>();
    static HashMap<Integer, Integer> mKeyResourceMap = new HashMap<Integer, Integer>();

    static
    {
        mSupportRestriction.put("LimitCrossProfileCopyPaste", 2101);
        mSupportRestriction.put("PermitDataSharingFromWorkToPersonal", 2102);
        mSupportRestriction.put("PermitScreenCapture", 2104);
        mSupportRestriction.put("PermitUSBDebugging", 2105);
        mSupportRestriction.put("PermitUnknownSources", 2106);

        mKeyResourceMap.put(2101, R.string.afw_policy_restriction_copy_paste);
        mKeyResourceMap.put(2102, R.string.afw_policy_restriction_permit_sharing_from_work_to_personal);
        mKeyResourceMap.put(2104, R.string.afw_policy_restriction_permit_screen_capture);
        mKeyResourceMap.put(2105, R.string.afw_policy_restriction_permit_usb_debugging);
        mKeyResourceMap.put(2106, R.string.afw_policy_restriction_permit_unknown_sources);
    }

    //constants definition
    public static final String AFW_RESTRICTION_PAYLOAD_ID = "com.telravio.mobile.restrictions.androidforwork.payload";

    static Map<String, Map<String, Integer>> mRecognizedPayloadPolicyKeys = new HashMap<String, Map<String, Integer>>();

    static {
        // Stores the key map by reference, so this entry lists the same five keys as
        // getRecongizedPolices. No cloud key maps to 2103.
        mRecognizedPayloadPolicyKeys.put(AFW_RESTRICTION_PAYLOAD_ID, mSupportRestriction);
    }


    public static HashMap<String, Integer> getRecongizedPolices() {
        return mSupportRestriction;
    }

    public static Map<String, Integer> getRecongizedPolicyKeys(String payloadId) {
        return mRecognizedPayloadPolicyKeys.get(payloadId);
    }

    public static HashMap<Integer, Integer> getKeyResourceMap() {
        return mKeyResourceMap;
    }

}
