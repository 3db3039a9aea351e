/*
 * Builds an OtpSaveProfilerResult by having ChallengeResultParser fill its challenge fields from
 * the response, then keeps the raw "Result" object without checking success.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.OtpSaveProfilerResult;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpSaveProfileResultParser implements RestResultParser<OtpSaveProfilerResult> {
	/* (non-Javadoc)
	 * @see com.telravio.android.rest.parser.RestResultParser#parse(org.json.JSONObject)
	 */
	@Override
	public OtpSaveProfilerResult parse(JSONObject obj) throws JSONException,
            TelravioHttpException {
		OtpSaveProfilerResult response = new OtpSaveProfilerResult();
		ChallengeResultParser.parseChallengeResult(response, obj);
		// optJSONObject yields null when "Result" is absent or not a JSON object, so callers must
		// null-check this field.
		response.result = obj.optJSONObject("Result");
		return response;
	}
}
