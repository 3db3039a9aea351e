/*
 * Reads client update details, using its own Status flag rather than the shared base-status
 * parsing. Status defaults to false, so a response without Status leaves every other field unset.
 */
package com.telravio.android.rest.parser;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.ClientUpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdateInfoParser implements RestResultParser<ClientUpdateInfo> {
    private static final String TAG = "ClientUpdateInfoParser";

    @Override
    public ClientUpdateInfo parse(JSONObject obj) throws JSONException {
        ClientUpdateInfo result = new ClientUpdateInfo();
        result.status = obj.optBoolean("Status", false);
        if (result.status) {
            result.appMinVersion = obj.optString("AppMinVersion");
            result.appLatestVersion = obj.optString("AppLatestVersion");
            result.appPackage = obj.optString("AppId");
            try {
                // Version arrives as a string. A missing value gives 0; an unparsable one such as
                // "12a" is logged, and appVersion keeps the value it already had.
                result.appVersion = Integer.parseInt(obj.optString("Version", "0"));
            } catch (NumberFormatException e) {
                LogUtil.error(TAG, e);
            }
            result.appUrl = obj.optString("Url");
        }

        return result;
    }
}
