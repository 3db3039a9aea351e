/*
 * Reads a download URL and checksum from the Result object of a successful response into an
 * AppBinaryUrlResult.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.AppBinaryUrlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBinaryInfoResultParser implements RestResultParser<AppBinaryUrlResult> {
    @Override
	public AppBinaryUrlResult parse(JSONObject obj) throws JSONException {
        AppBinaryUrlResult result = new AppBinaryUrlResult();
        DefaultResultParser.parseBaseResult(result, obj);
        if (result.success){
            JSONObject resultJson = obj.getJSONObject("Result");
            // DownloadUrl is required and throws JSONException if absent, while Checksum falls
            // back to an empty string.
            result.url = resultJson.getString("DownloadUrl");
            result.checksum = resultJson.optString("Checksum");
        }
        
        return result;
	}
}
