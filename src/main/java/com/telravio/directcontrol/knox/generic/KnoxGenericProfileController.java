/*
 * Produces the compliance report for the generic Knox payload and decides whether such a payload
 * applies to this device. getSubPayLoadReport handles only the payload identifier it expects. For
 * that payload, it looks up each remaining key of the cloud dictionary in KnoxGenericUtils'
 * key-to-code map. A key is then passed to the singleton controller for its code when one exists,
 * or judged here against container ownership, and every per-key report is merged into one result.
 * getController and getKnoxContainerPayLoadReport are the two halves of that dispatch, so each key
 * reaches exactly one of them. checkPrecondition is separate and inspects only the payload's
 * "content" array.
 */
package com.telravio.directcontrol.knox.generic;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.passcode.PasscodeController;
import com.telravio.directcontrol.knox.syncdata.KnoxSyncDataManager;
import com.telravio.directcontrol.knox.vpn.KnoxPerAppVpnManager;
import com.telravio.directcontrol.knox.vpn.KnoxPerDeviceAppVpnManager;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KnoxGenericProfileController extends BaseKnoxPolicyController {
    @Override
    @NonNull
    public JSONObject getSubPayLoadReport(@NonNull String payLoadUUID, @NonNull NSDictionary cloudPayload) throws JSONException {
        JSONObject containerKeyReports;
        // Any other identifier gets the not-recognized report, and its keys are not examined.
        if (!StringUtils.equals(payLoadUUID, "com.telravio.mobile.knox.payload")) {
            containerKeyReports = getNotRecognizedPayloadReport();
        } else {
            containerKeyReports = initializePayloadReport(payLoadUUID);
            // Runs before the entry loop, so keys dropped from the key set here are not reported
            // as unrecognized.
            removeNonPolicyKeys(cloudPayload.keySet());
            // case 1 : recognized and valid
            // case 2 : recognized but not valid
            // case 3 : not recognized
            Map<String, Integer> recognizedKeys = KnoxGenericUtils.getRecognizedKeyMap();
            Set<Map.Entry<String, NSObject>> entrySetFromCloud = cloudPayload.entrySet();
            for (Map.Entry<String, NSObject> eachEntryFromCloud : entrySetFromCloud) {
                String key = eachEntryFromCloud.getKey();
                // Null when the key is absent from the map. For example, "containerCreate" yields
                // 7, which has no controller and is judged by getKnoxContainerPayLoadReport, while
                // an unknown key yields null and is reported as NotRecognized there.
                Integer code = recognizedKeys.get(key);
                BaseKnoxPolicyController controller = getController(code);
                JSONObject report;
                if (controller != null) {
                    // The delegate receives the whole cloud dictionary, not only this entry, and
                    // builds its own report from it.
                    report = controller.getSubPayLoadReport(payLoadUUID, cloudPayload);
                } else {
                    report = getKnoxContainerPayLoadReport(payLoadUUID, key, eachEntryFromCloud.getValue(), code);
                }
                // Each per-key report, whichever branch produced it, is merged into the single
                // report that is returned.
                merge(containerKeyReports, report);
            }
        }
        return containerKeyReports;
    }

    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary payloadDict) {
        if (checkKnoxPrecondition()) {
            // first level entry set, it should be one payload such as
            // "com.telravio.mobile.knox.payload" : {
            // "content" : []
            // "components" : []
            // "payloadTypes" :[]
            // }
            NSArray contents = (NSArray) payloadDict.objectForKey("content");
            // Accepts only a single dictionary in "content"; an empty array, several entries or a
            // non-dictionary entry all fall through to false.
            if (contents.getArray().length == 1 && contents.getArray()[0] instanceof NSDictionary) {
                NSDictionary nsDictionary = (NSDictionary) contents.getArray()[0];
                // The lookup is case-sensitive, so a key spelled "allDeviceAppVpn" would not
                // match.
                if (nsDictionary.containsKey("containerCreate") || nsDictionary.containsKey("perDeviceAppVpn")
                        || nsDictionary.containsKey("AllDeviceAppVpn")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a code from KnoxGenericUtils to the singleton that reports on it, and each pair of VPN
     * codes shares one manager. Returns null for a null code and for codes 7, 9 and 10, which the
     * caller then evaluates through getKnoxContainerPayLoadReport.
     */
    BaseKnoxPolicyController getController(Integer code) throws JSONException {
        if (code != null) {
            switch (code) {
                case KnoxGenericUtils.PASSCODE:
                    return PasscodeController.getInstance();
                case KnoxGenericUtils.APP_WHITE_LIST:
                    return KnoxSSOManager.getInstance();
                case KnoxGenericUtils.PER_APP_VPN:
                case KnoxGenericUtils.ALL_APP_VPN:
                    return KnoxPerAppVpnManager.getInstance();
                case KnoxGenericUtils.PER_DEVICE_APP_VPN:
                case KnoxGenericUtils.ALL_DEVICE_APP_VPN:
                    return KnoxPerDeviceAppVpnManager.getInstance();
                case KnoxGenericUtils.ALLOW_DATA_SYNC:
                    return KnoxSyncDataManager.getInstance();
            }
        }
        return null;
    }

    /**
     * Builds a one-key report wrapped in a fresh payload report, placing the key's verdict under
     * that report's "Result" object.
     */
    JSONObject getKnoxContainerPayLoadReport(String payLoadUUID, String key, NSObject eachEntryFromCloud, Integer code) throws JSONException {
        JSONObject payLoadReport = initializePayloadReport(payLoadUUID);
        JSONObject keyReport;
        if (code == null) {
            keyReport = getFailedJson("NotRecognized", key, "Not Recognized Key");
        } else if (code == KnoxGenericUtils.CONTAINER_CREATE) {
            // Succeeds when the requested flag matches the device state, meaning "true" with an
            // owned container or "false" without one; otherwise the key stays Pending.
            // Boolean.parseBoolean yields false for any text other than "true", ignoring case.
            if (Boolean.parseBoolean(eachEntryFromCloud.toString()) == isContainerOwned()) {
                keyReport = getJson("Success", key);
            } else {
                keyReport = getFailedJson("Pending", key, "Waiting user to create container");
            }
        } else if (code == KnoxGenericUtils.KNOX_CONTAINER_TYPE || code == KnoxGenericUtils.KNOX_CONTAINER_NAME) {
            if (isContainerOwned()) {
                keyReport = getJson("Success", key);
            } else {
                keyReport = getFailedJson("Pending", key, "Container not yet created");
            }
        } else {
            // Reached by a recognized code that has neither a controller nor a branch above.
            keyReport = getFailedJson("NotValid", key, "Key is recognized by not valid");
        }
        // getJSONObject throws JSONException if the initialized report has no "Result" object.
        JSONObject resultObject = payLoadReport.getJSONObject("Result");
        merge(resultObject, keyReport);
        return payLoadReport;
    }
}
