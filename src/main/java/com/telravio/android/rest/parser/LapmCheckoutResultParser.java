/*
 * Reads the COID and password for a successful checkout into a DeviceLapmCheckoutResult.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.DeviceLapmCheckoutResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LapmCheckoutResultParser implements RestResultParser<DeviceLapmCheckoutResult>{
	@Override
	public DeviceLapmCheckoutResult parse(JSONObject responseObj) throws JSONException, TelravioHttpException {
		DeviceLapmCheckoutResult result = new DeviceLapmCheckoutResult();
        DefaultResultParser.parseBaseResult(result, responseObj);
        if(result.success) {
        	// Result is parsed again from the plainResult text stored by parseBaseResult. If that
        	// text is not a JSON object, this throws JSONException.
        	JSONObject jsonObject = new JSONObject(result.plainResult);
        	String coid = jsonObject.optString("COID");
        	if(StringUtils.isNotEmpty(coid) && !coid.equals("null")) // skip the literal "null" string as a COID
        		result.setCoid(jsonObject.optString("COID"));
        	// The password is always set on success, and becomes an empty string when absent.
        	result.setPassword(jsonObject.optString("Password"));
        }
        return result;
	}
}
