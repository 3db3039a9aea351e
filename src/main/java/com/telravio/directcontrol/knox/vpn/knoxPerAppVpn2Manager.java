/*
 * Builds the report for a version 2 per-app VPN payload by handing each recognised key to the
 * per-app or per-device VPN manager and merging their reports into one. getSubPayLoadReport first
 * rejects any other version id, then returns a pending report when the Knox precondition check
 * fails, and only after both checks walks the payload.
 */
package com.telravio.directcontrol.knox.vpn;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.dd.plist.NSDictionary;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class knoxPerAppVpn2Manager extends BaseKnoxPolicyController{
    @NonNull
    @Override
    public JSONObject getSubPayLoadReport(@NonNull String versionId, @NonNull NSDictionary payloadDic) throws JSONException {
        JSONObject result;
        if (!StringUtils.equals(versionId, "com.telravio.mobile.perappvpn2.payload")) {
            result = getNotValidPayloadReport();
        } else if (!checkKnoxPrecondition()){
            result = getPendingPayLoadReport();
        } else{
            result = getResultPayLoad(versionId, payloadDic);
        }
        return result;
    }

    JSONObject getResultPayLoad(@NonNull String versionId, @NonNull NSDictionary payloadDic) throws JSONException {
        JSONObject result = initializePayloadReport(versionId);

        removeNonPolicyKeys(payloadDic.keySet());
        // Keys are read after removeNonPolicyKeys has run, so the loop sees the set as that call
        // leaves it.
        Set<String> set = payloadDic.keySet();
        for (String key: set)
        {
            JSONObject resultOfOneVpnType;
            if(StringUtils.equals(key, "perAppVpn") ||
                    StringUtils.equals(key, "AllAppVpn")){
                // Each manager receives the whole dictionary, so a payload holding both perAppVpn
                // and AllAppVpn calls the same manager twice.
                resultOfOneVpnType = KnoxPerAppVpnManager.getInstance().getSubPayLoadReport(versionId, payloadDic);
            }else if (StringUtils.equals(key, "perDeviceAppVpn")
                    || StringUtils.equals(key, "AllDeviceAppVpn")) {
                resultOfOneVpnType = KnoxPerDeviceAppVpnManager.getInstance().getSubPayLoadReport(versionId, payloadDic);
            }else{
                // An unknown key adds a NotRecognized failure into the report's Result object
                // instead of ending the loop.
                JSONObject failedReport = getFailedJson("NotRecognized", key, "key is not recognized");
                resultOfOneVpnType = merge(result.optJSONObject("Result"),failedReport);
            }
            merge(result, resultOfOneVpnType);
        }

        return  result;
    }

    @Override
    protected boolean isContainerPolicy(){
        return false;
    }
}
