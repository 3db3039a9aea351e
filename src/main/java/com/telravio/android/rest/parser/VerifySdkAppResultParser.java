/*
 * Returns the "Trusted" flag of an SDK app check, false when absent.
 */
package com.telravio.android.rest.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifySdkAppResultParser implements RestResultParser<Boolean> {

	@Override
	public Boolean parse(JSONObject obj) throws JSONException {
		return obj.optBoolean("Trusted", false);
	}
}
