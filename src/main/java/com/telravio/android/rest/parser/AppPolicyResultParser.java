/*
 * Reads AuthLife from a successful app policy response, where the value sits three levels deep.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.AppPolicyResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPolicyResultParser implements RestResultParser<AppPolicyResult> {

    @Override
    public AppPolicyResult parse(JSONObject obj) throws JSONException {
        AppPolicyResult result = new AppPolicyResult();
        DefaultResultParser.parseBaseResult(result, obj);
        if(result.success) {
            // Each level is read as a string and parsed again as JSON (Result, then Data, then
            // data), so a missing key or an unparsable string at any level throws JSONException.
            JSONObject resultJson = new JSONObject(obj.getString("Result"));
            JSONObject dataJson = new JSONObject(resultJson.getString("Data"));
            JSONObject innerDataJson = new JSONObject(dataJson.getString("data"));
            result.authLife = innerDataJson.getInt("AuthLife");
        }
        return result;
    }
}
