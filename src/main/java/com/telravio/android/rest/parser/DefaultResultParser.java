/*
 * Fills the status fields shared by every RestResult. Most parsers here call the static helper
 * first and then read their own fields.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.RestResult;
import com.telravio.android.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultResultParser implements RestResultParser<RestResult> {
    public static void parseBaseResult(RestResult result, JSONObject obj){
        // A response without a success key counts as successful.
        result.success = obj.optBoolean("success", true);
        result.errorCode = JsonUtils.optString(obj, "ErrorCode");
        result.message = JsonUtils.optString(obj, "Message");
        result.messageId = JsonUtils.optString(obj, "MessageID");
        // Result is kept as text, with an empty string as the fallback, so later steps can parse
        // it again.
        result.plainResult = JsonUtils.optString(obj, "Result", "");
    }
    
    @Override
	public RestResult parse(JSONObject obj) throws JSONException {
        RestResult result = new RestResult();
        parseBaseResult(result, obj);
    	return result;
	}
}
