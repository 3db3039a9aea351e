/*
 * Reads the app list, tags and view settings from the Result object of a successful response into
 * a GetAppsResult.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.GetAppsResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppsResultParser implements RestResultParser<GetAppsResult> {
    
    @Override
    public GetAppsResult parse(JSONObject obj) throws JSONException {
        GetAppsResult result = new GetAppsResult();
        DefaultResultParser.parseBaseResult(result, obj);
        
        if (result.success){
            JSONObject resultObj = obj.getJSONObject("Result");
            // Apps and Tags become null when absent, not empty arrays.
            result.appList = resultObj.optJSONArray("Apps");
            result.appTags = resultObj.optJSONArray("Tags");
            // Password viewing is allowed unless the server sends false.
            result.allowPasswordView = resultObj.optBoolean("AllowPasswordView", true);
            // Both a missing DefaultTag and an explicit JSON null give null.
            result.defaultTag = resultObj.isNull("DefaultTag") ? null : resultObj.optString("DefaultTag", null);
            result.preferredTenantCName = resultObj.optString("PreferredTenantCname", "");
        }
        return result;
    }
}
