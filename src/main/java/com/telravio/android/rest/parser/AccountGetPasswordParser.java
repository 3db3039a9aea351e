/*
 * Builds an AccountGetPasswordResult: base status first, then challenge details on failure, or the
 * password from Result on success.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.AccountGetPasswordResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountGetPasswordParser implements RestResultParser<AccountGetPasswordResult> {
	
    @Override
	public AccountGetPasswordResult parse(JSONObject obj) throws JSONException {
        AccountGetPasswordResult result = new AccountGetPasswordResult();
        DefaultResultParser.parseBaseResult(result, obj);
        if (!result.success){
            ChallengeResultParser.parseChallengeResult(result, obj);
        } else {
            // On success, Result must be an object or getJSONObject throws JSONException; a
            // missing Password gives an empty string.
            JSONObject resObj = obj.getJSONObject("Result");
            String password = resObj.optString("Password");
            result.setPassword(password);
        }
        return result;
	}
}
