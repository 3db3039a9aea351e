/*
 * Reads a SAML token response. On success the token is taken from the nested path
 * Result.Data.Token.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.SAMLToken;

import org.json.JSONException;
import org.json.JSONObject;

public class SAMLTokenParser implements RestResultParser<SAMLToken> {
	@Override
	public SAMLToken parse(JSONObject obj) throws JSONException {
		SAMLToken result = new SAMLToken();
		DefaultResultParser.parseBaseResult(result, obj);
		if (result.success) {
			// getJSONObject and getString throw JSONException if any level along the path is
			// missing.
			result.token = obj.getJSONObject("Result").getJSONObject("Data").getString("Token");
		}
		return result;
	}

}
