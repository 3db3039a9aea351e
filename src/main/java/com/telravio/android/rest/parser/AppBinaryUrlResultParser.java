/*
 * Fills an AppBinaryUrlResult whose URL is the Result value itself, not a field inside Result.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.AppBinaryUrlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBinaryUrlResultParser implements RestResultParser<AppBinaryUrlResult> {
	
    @Override
	public AppBinaryUrlResult parse(JSONObject obj) throws JSONException {
        AppBinaryUrlResult result = new AppBinaryUrlResult();
        DefaultResultParser.parseBaseResult(result, obj);
        if (result.success){
            result.url = obj.getString("Result");
        }
        
        return result;
	}
}
