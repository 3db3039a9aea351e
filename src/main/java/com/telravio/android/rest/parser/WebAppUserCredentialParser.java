/*
 * Parses a web app credential response. On failure, challenge details are filled. On success the
 * "u" and "p" entries of the "Result" object become userName and password.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.WebAppUserCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppUserCredentialParser implements RestResultParser<WebAppUserCredential>{
	/* (non-Javadoc)
	 * @see com.telravio.android.rest.parser.RestResultParser#parse(org.json.JSONObject)
	 */
	@Override
	public WebAppUserCredential parse(JSONObject obj) throws JSONException {
		WebAppUserCredential result = new WebAppUserCredential();
		DefaultResultParser.parseBaseResult(result, obj);
		if (!result.success) {
			// Challenge fields are parsed only for a failed response.
			ChallengeResultParser.parseChallengeResult(result, obj);
		}else{
			// Throws JSONException if a successful response has no "Result" object.
			JSONObject resObj = obj.getJSONObject("Result");
			// isNull covers both a missing key and JSON null, so either leaves userName unset
			// instead of throwing.
			if(true != resObj.isNull("u"))
				result.userName = resObj.getString("u");
			
			if(true != resObj.isNull("p"))
				result.password = resObj.getString("p");
		}
		return result;
	}
}
