package com.telravio.android.rest.parser;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.DeviceLapmAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLapmAccountParser implements RestResultParser<DeviceLapmAccount> {
	@Override
	public DeviceLapmAccount parse(JSONObject responseObj) throws JSONException, TelravioHttpException {
		// success is mandatory here. If it is absent, JSONException is thrown; if it is false,
		// TelravioHttpException carries the server Message.
		boolean success = responseObj.getBoolean("success");
        if (!success) {
        	String errorMsg = responseObj.getString("Message");
            throw new TelravioHttpException(errorMsg);
        }

        // A missing Result throws JSONException.
        JSONObject resultObj = responseObj.getJSONObject("Result");
        if (resultObj != null) {
            return DeviceLapmAccount.valueOf(resultObj);
        }
        return null;
	}
}
