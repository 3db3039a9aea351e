/*
 * Wraps a signed server certificate response. On success the raw "Result" string is stored in
 * originalResult unparsed.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.ServerCert;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedServerCertParser implements RestResultParser<ServerCert> {
	@Override
	public ServerCert parse(JSONObject obj) throws JSONException {
		ServerCert result = new ServerCert();
		DefaultResultParser.parseBaseResult(result, obj);
		if (result.success) {
			// getString throws if "Result" is missing, even when the base parse reported success.
			result.originalResult = obj.getString("Result");
		}
		return result;
	}

}
