/*
 * Builds an AccountCheckoutResult from a checkout response. Base status is read first; a failed
 * response then gets challenge details, and a successful one passes lifetime, password and COID
 * from Result to updateResult.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.AccountCheckoutResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCheckoutParser implements RestResultParser<AccountCheckoutResult> {
    @Override
	public AccountCheckoutResult parse(JSONObject obj) throws JSONException {
        AccountCheckoutResult result = new AccountCheckoutResult();
        DefaultResultParser.parseBaseResult(result, obj);
        if (!result.success){
            ChallengeResultParser.parseChallengeResult(result, obj);
        } else {
            JSONObject resObj = obj.getJSONObject("Result");
            int lifeTime = resObj.optInt("Life");
            String password = resObj.optString("Password");
            // Unlike Password, which becomes an empty string when absent, COID becomes null; a
            // missing Life gives 0.
            String coid = resObj.optString("COID", null);
            result.updateResult(lifeTime, password, coid);
        }
        return result;
	}
}
